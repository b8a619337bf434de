package org.tmatesoft.translator.registration;

/**
 * A version as major.minor, as a key lists the versions it supports.
 */
public class RegistrationNumber {

    private final int major;
    private final int minor;

    public RegistrationNumber(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
