package org.tmatesoft.translator.sync;

import a.a.a.a.a.aQ;
import a.a.a.a.b.ac;
import a.a.a.a.b.am;
import a.a.a.a.b.bv;
import a.a.a.a.b.q;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

/**
 * Every method returns null, 0 or false, or does nothing. The one non-null value is a new bv built
 * from null.
 */
public class NullRepositoryHandler implements a.a.a.a.b.C {

    public String a(ac protocol) {
        return null;
    }

    public int b(ac protocol) {
        return 0;
    }

    public String c(ac protocol) {
        return null;
    }

    public String d(ac protocol) {
        return null;
    }

    public void a(ac protocol, String authFile) {
    }

    public q a(ac protocol, boolean update) {
        return null;
    }

    public void a(ac protocol, q privateKey, String authFile) {
    }

    public aQ b(ac protocol, boolean update) {
        return null;
    }

    public void a(ac protocol, aQ passwordKey, String authFile) {
    }

    public boolean a(ac protocol, X509Certificate[] certificates, String authFile) {
        return false;
    }

    public am c(ac protocol, boolean update) {
        return null;
    }

    public void a(ac protocol, am publicKey, String authFile) {
    }

    public void a(ac protocol, ac protocol2) {
    }

    public bv d(ac protocol, boolean update) {
        return new bv(null);
    }

    public void a(ac protocol, bv keyPair, String authFile) {
    }

    public ISVNTunnelProvider a() {
        return null;
    }
}
