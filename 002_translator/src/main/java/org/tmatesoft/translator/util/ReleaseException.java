package org.tmatesoft.translator.util;

/**
 * Thrown by a Releasable that refuses to let the work go on, such as a cancelled operation.
 */
public class ReleaseException extends TranslatorException {

    public ReleaseException(String message) {
        super(message, null);
    }
}
