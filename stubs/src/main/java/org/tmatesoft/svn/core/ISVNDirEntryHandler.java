/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public interface ISVNDirEntryHandler {

    void handleDirEntry(SVNDirEntry entry) throws SVNException;
}
