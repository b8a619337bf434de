/*
 * Joins the heading and each violation's message, with a blank line between them, and also hands
 * the list on to the parent.
 */
package org.tmatesoft.translator.util;

import java.util.List;

import org.tmatesoft.translator.license.RegistrationEntry;

/**
 * Broken licence rules: the heading, then each rule's message.
 */
public class ViolationsException extends RecoverableException {

    public ViolationsException(String heading, List violations) {
        super(describe(heading, violations), violations);
    }

    private static String describe(String heading, List violations) {
        final StringBuilder message = new StringBuilder(heading);
        for (Object violation : violations) {
            // Each element must be a RegistrationEntry, or the cast throws ClassCastException.
            message.append("\n\n").append(((RegistrationEntry) violation).getMessage());
        }
        return message.toString();
    }
}
