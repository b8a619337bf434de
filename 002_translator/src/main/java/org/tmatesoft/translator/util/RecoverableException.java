package org.tmatesoft.translator.util;

import java.util.List;

/**
 * A failure that lets the work go on, reported to the user as its messages.
 */
public class RecoverableException extends UserHookException {

    private final List error;

    public RecoverableException(String message, List error) {
        super(message, null);
        this.error = error;
    }

    public List getError() {
        return error;
    }
}
