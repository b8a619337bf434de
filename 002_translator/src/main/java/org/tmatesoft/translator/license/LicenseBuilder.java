/*
 * Collects licence fields through chained setters in a key-sorted map and turns them into a
 * RegistrationInfo with build(). The key order fixes the map's text form no matter which setter
 * ran first, and that text is what the id is hashed from.
 */
package org.tmatesoft.translator.license;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.tmatesoft.translator.registration.RegistrationInfo;

/**
 * Builds a licence in the program itself, as install does for the trial. Its id is drawn from its
 * values, so the same values give the same id.
 */
public class LicenseBuilder {

    /**
     * A setter called twice keeps only its last value; a field never set is absent from the map
     * and so from the id.
     */
    private final Map<String, String> values = new TreeMap<String, String>();

    public LicenseBuilder setEnabled(boolean enabled) {
        values.put(RegistrationInfo.ENABLED, String.valueOf(enabled));
        return this;
    }

    public LicenseBuilder setUser(String user) {
        values.put(RegistrationInfo.USER, user);
        return this;
    }

    public LicenseBuilder setType(String type) {
        values.put(RegistrationInfo.TYPE, type);
        return this;
    }

    public LicenseBuilder setSignature(String signature) {
        values.put(RegistrationInfo.SIGNATURE, signature);
        return this;
    }

    public RegistrationInfo build() throws LicenseException {
        // Only type and signature are required, and a null value counts as missing; enabled and
        // user may be left out.
        if (values.get(RegistrationInfo.TYPE) == null || values.get(RegistrationInfo.SIGNATURE) == null) {
            throw new LicenseException("A licence needs a type and a repository signature.");
        }
        // The id goes into a copy, so the builder's own map never holds it and a later build()
        // hashes only the fields again.
        final Map<String, String> license = new TreeMap<String, String>(values);
        // nameUUIDFromBytes gives a name-based (MD5) UUID of the map's text, such as {k1=v1,
        // k2=v2}; equal fields give an equal id.
        license.put(RegistrationInfo.ID, UUID.nameUUIDFromBytes(values.toString().getBytes(StandardCharsets.UTF_8)).toString());
        return new RegistrationInfo(license);
    }
}
