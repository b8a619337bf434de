/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;

/** Receives the description of a from-state: path "" at a revision, optionally empty. */
public interface ISVNReporter {

    void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty) throws SVNException;

    void finishReport() throws SVNException;

    void abortReport() throws SVNException;
}
