package org.tmatesoft.translator.util;

/**
 * A refusal whose message is shown to the user as it is.
 */
public class WarningException extends TranslatorException {

    public WarningException(String message) {
        super(message, null);
    }
}
