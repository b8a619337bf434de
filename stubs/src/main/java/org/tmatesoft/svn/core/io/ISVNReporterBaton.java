/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNException;

public interface ISVNReporterBaton {

    void report(ISVNReporter reporter) throws SVNException;
}
