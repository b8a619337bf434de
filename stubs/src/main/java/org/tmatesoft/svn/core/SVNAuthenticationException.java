/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 * Thrown when the server refuses the credentials (E170001, E215xxx).
 */
package org.tmatesoft.svn.core;

public class SVNAuthenticationException extends SVNException {

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
