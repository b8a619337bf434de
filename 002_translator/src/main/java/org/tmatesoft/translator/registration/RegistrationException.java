package org.tmatesoft.translator.registration;

/**
 * A registration key, or one of its values, that can't be read or verified.
 */
public class RegistrationException extends Exception {

    public RegistrationException(String format, Object... args) {
        super(String.format(format, args));
    }
}
