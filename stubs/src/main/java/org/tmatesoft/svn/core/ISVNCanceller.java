/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public interface ISVNCanceller {

    /** Throws to stop the running operation. */
    void checkCancelled() throws SVNException;
}
