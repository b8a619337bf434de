package org.tmatesoft.translator.license;

/**
 * A licence that can't be built from the values given.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
