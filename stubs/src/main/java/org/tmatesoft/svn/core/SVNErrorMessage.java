/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

/**
 * Pairs an error code with a message and an optional cause. create with a cause takes the cause's
 * message, or the code's description when the cause is null. toString puts "svn: E" and the code
 * number before the message.
 */
public final class SVNErrorMessage {

    private final SVNErrorCode errorCode;
    private final String message;
    private final Throwable cause;

    private SVNErrorMessage(SVNErrorCode errorCode, String message, Throwable cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }

    public static SVNErrorMessage create(SVNErrorCode code, Throwable cause) {
        return new SVNErrorMessage(code, cause == null ? code.getDescription() : cause.getMessage(), cause);
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message, null);
    }

    public SVNErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    public String toString() {
        return "svn: E" + errorCode.getCode() + ": " + message;
    }
}
