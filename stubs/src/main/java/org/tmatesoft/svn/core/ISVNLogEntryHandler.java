/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public interface ISVNLogEntryHandler {

    /** A handler may throw to stop the log. */
    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}
