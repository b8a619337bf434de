/*
 * A ConfigKeys implementation with no state that stores nothing. Its getters report no saved user
 * name, realm, path hint, secret, credentials or tunnel provider, and zero retries; its store and
 * relocate calls discard their arguments.
 */
package org.tmatesoft.translator.sync;

import app.rebase.ConfigKeys;
import app.rebase.RemoteUrl;
import app.rebase.SshCredentials;
import app.rebase.SubmoduleLocation;
import app.rebase.SvnSectionReader;
import app.svn.remote.Credentials;

import java.security.cert.X509Certificate;

import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

/**
 * Every method returns null, 0 or false, or does nothing. The one non-null value is new, empty
 * ssh credentials. ConfigKeys.DEFAULT, which the translator passes to the engine, differs only
 * there.
 */
public class NullRepositoryHandler implements ConfigKeys {

    public String getSavedUserName(RemoteUrl protocol) {
        return null;
    }

    /**
     * Zero for any protocol.
     */
    public int getRetryCount(RemoteUrl protocol) {
        return 0;
    }

    public String getRealm(RemoteUrl protocol) {
        return null;
    }

    public String getPathHint(RemoteUrl protocol) {
        return null;
    }

    public void storeUserName(RemoteUrl protocol, String authFile) {
    }

    public SvnSectionReader getSecret(RemoteUrl protocol, boolean update) {
        return null;
    }

    /**
     * Discards its arguments, so a later getSecret still returns null.
     */
    public void storeSecret(RemoteUrl protocol, SvnSectionReader privateKey, String authFile) {
    }

    public Credentials getCredentials(RemoteUrl protocol, boolean update) {
        return null;
    }

    public void storeCredentials(RemoteUrl protocol, Credentials passwordKey, String authFile) {
    }

    /**
     * Returns false for any certificate chain.
     */
    public boolean acceptCertificate(RemoteUrl protocol, X509Certificate[] certificates, String authFile) {
        return false;
    }

    public SubmoduleLocation getSslCredentials(RemoteUrl protocol, boolean update) {
        return null;
    }

    public void storeSslCredentials(RemoteUrl protocol, SubmoduleLocation publicKey, String authFile) {
    }

    public void onRelocate(RemoteUrl protocol, RemoteUrl protocol2) {
    }

    /**
     * Returns a fresh SshCredentials on each call, so callers never share an instance.
     */
    public SshCredentials getSshCredentials(RemoteUrl protocol, boolean update) {
        return new SshCredentials();
    }

    /**
     * Discards the key pair; getSshCredentials keeps returning new, empty credentials.
     */
    public void storeSshCredentials(RemoteUrl protocol, SshCredentials keyPair, String authFile) {
    }

    public ISVNTunnelProvider getTunnelProvider() {
        return null;
    }
}
