package org.tmatesoft.translator.license;

import java.util.List;

import org.tmatesoft.translator.registration.RegistrationNumber;

/**
 * The versions a key supports: each listed major.minor and every version older than it.
 */
public class SupportedVersions {

    private final List<RegistrationNumber> versions;

    public SupportedVersions(List<RegistrationNumber> versions) {
        this.versions = versions;
    }

    public List<RegistrationNumber> getVersions() {
        return versions;
    }

    /**
     * Compares the version's major.minor only, so an EAP build counts as the release it previews.
     * A version that doesn't start with major.minor is not supported.
     */
    public boolean isSupported(String version, boolean eap) {
        final String[] parts = version.split("[^0-9]+");
        if (parts.length < 2 || parts[0].isEmpty()) {
            return false;
        }
        final int major = Integer.parseInt(parts[0]);
        final int minor = Integer.parseInt(parts[1]);
        for (RegistrationNumber supported : versions) {
            if (major < supported.getMajor() || (major == supported.getMajor() && minor <= supported.getMinor())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The newest supported version, as the licence messages print it ("2.0 or older").
     */
    @Override
    public String toString() {
        RegistrationNumber newest = null;
        for (RegistrationNumber supported : versions) {
            if (newest == null || supported.getMajor() > newest.getMajor()
                    || (supported.getMajor() == newest.getMajor() && supported.getMinor() > newest.getMinor())) {
                newest = supported;
            }
        }
        return String.valueOf(newest);
    }
}
