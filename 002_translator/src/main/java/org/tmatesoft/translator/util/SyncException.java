package org.tmatesoft.translator.util;

/**
 * A failure of the translation itself.
 */
public class SyncException extends TranslatorException {

    public SyncException(Throwable cause, String message) {
        super(message, cause);
    }
}
