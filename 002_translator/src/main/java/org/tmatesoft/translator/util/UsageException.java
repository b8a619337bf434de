package org.tmatesoft.translator.util;

/**
 * A command line that the program can't accept.
 */
public class UsageException extends TranslatorException {

    public UsageException(String message) {
        super(message, null);
    }

    public static UsageException create(String format, Object... args) {
        return new UsageException(format(format, args));
    }
}
