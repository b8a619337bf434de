/*
 * Builds the program's unchecked exception through static factories that reduce to two forms: a
 * formatted message with no cause, or a formatted message around a cause. create, fail and of are
 * aliases of one another. Only wrap with a cause alone avoids nesting, by returning an existing
 * TranslatorException unchanged. Every formatted message goes through format.
 */
package org.tmatesoft.translator.util;

/**
 * The program's own failure. Unchecked: callers catch it around calls that declare nothing.
 */
public class TranslatorException extends RuntimeException {

    public TranslatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public static TranslatorException create(String format, Object... args) {
        return new TranslatorException(format(format, args), null);
    }

    public static TranslatorException create(Throwable cause) {
        return wrap(cause);
    }

    public static TranslatorException create(Throwable cause, String format, Object... args) {
        return wrapWithMessage(cause, format, args);
    }

    public static TranslatorException fail(String format, Object... args) {
        return create(format, args);
    }

    public static TranslatorException of(String format, Object... args) {
        return create(format, args);
    }

    public static TranslatorException of(Throwable cause) {
        return wrap(cause);
    }

    public static TranslatorException of(Throwable cause, String format, Object... args) {
        return wrapWithMessage(cause, format, args);
    }

    public static TranslatorException withCause(Throwable cause, String message) {
        return new TranslatorException(message, cause);
    }

    /**
     * A TranslatorException is returned as it is; anything else becomes the cause of a new one.
     */
    public static TranslatorException wrap(Throwable cause) {
        if (cause instanceof TranslatorException) {
            return (TranslatorException) cause;
        }
        // A null cause gives an exception with neither a message nor a cause.
        return new TranslatorException(cause == null ? null : cause.getMessage(), cause);
    }

    public static TranslatorException wrap(Throwable cause, String format, Object... args) {
        return wrapWithMessage(cause, format, args);
    }

    public static TranslatorException wrapWithMessage(Throwable cause, String format, Object... args) {
        return new TranslatorException(format(format, args), cause);
    }

    protected static String format(String format, Object... args) {
        // Example: format("%d files", 3) gives "3 files", while format("100%") with no arguments
        // returns "100%" unchanged, where String.format would throw on the lone percent sign; a
        // null args array is treated the same as an empty one.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
