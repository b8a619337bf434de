/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public class SVNException extends Exception {

    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        this(errorMessage, errorMessage.getCause());
    }

    public SVNException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage.toString(), cause);
        this.errorMessage = errorMessage;
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
