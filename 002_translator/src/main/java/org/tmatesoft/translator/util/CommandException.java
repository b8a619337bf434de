package org.tmatesoft.translator.util;

/**
 * A daemon command's refusal; the client gets its message as a warning.
 */
public class CommandException extends TranslatorException {

    public CommandException(String message) {
        super(message, null);
    }
}
