package org.tmatesoft.translator.registry;

import org.tmatesoft.translator.registration.RegistrationException;

/**
 * A registration key that is malformed: a value is missing or doesn't parse.
 */
public class KeyFormatException extends RegistrationException {

    public KeyFormatException(String format, Object... args) {
        super(format, args);
    }
}
