/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public final class SVNRepositoryFactory {

    private SVNRepositoryFactory() {
    }

    /** A session on url; nothing is contacted until it is used. */
    public static SVNRepository create(SVNURL url) {
        return new SVNRepository(url);
    }

    /** svnadmin create: a new FSFS repository in path. */
    public static SVNURL createLocalRepository(File path, boolean enableRevisionProperties, boolean force) throws SVNException {
        SvnTool.run(null, null, null, "svnadmin", "create", path.getAbsolutePath());
        return SVNURL.fromFile(path);
    }
}
