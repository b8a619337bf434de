package org.tmatesoft.translator.util;

/**
 * A refusal that tells the user what to do; the daemon sends its message to the client.
 */
public class UserMessageException extends CommandException {

    public UserMessageException(String message) {
        super(message);
    }
}
