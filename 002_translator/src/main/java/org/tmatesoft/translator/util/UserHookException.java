/*
 * Factories for the user-facing failure: the create methods format through the inherited format,
 * so arguments are optional, while fail and wrap take the message as it is.
 */
package org.tmatesoft.translator.util;

/**
 * A failure whose message is meant for the user as it is.
 */
public class UserHookException extends TranslatorException {

    public UserHookException(String message, Throwable cause) {
        super(message, cause);
    }

    public static UserHookException create(String format, Object... args) {
        return new UserHookException(format(format, args), null);
    }

    public static UserHookException create(Throwable cause, String format, Object... args) {
        return new UserHookException(format(format, args), cause);
    }

    public static UserHookException fail(String message) {
        return new UserHookException(message, null);
    }

    /**
     * A new exception every time, even when cause already is one.
     */
    public static UserHookException wrap(Throwable cause, String message) {
        return new UserHookException(message, cause);
    }
}
