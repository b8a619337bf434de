/*
 * Carries only a message; its cause is always null.
 */
package org.tmatesoft.translator.util;

/**
 * The translation was cancelled.
 */
public class SyncInterruptedException extends TranslatorException {

    public SyncInterruptedException(String message) {
        super(message, null);
    }
}
