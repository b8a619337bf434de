/*
 * Immutable pair of a Subversion path and a revision number, both set once at construction.
 */
package org.tmatesoft.translator.commit;

import shared.common.lang.core.svn.SvnPath;

/**
 * The Subversion directory and revision that a sent Git commit became.
 */
public final class ConvertedPath {

    private final SvnPath svnPath;
    private final long revision;

    public ConvertedPath(SvnPath svnPath, long revision) {
        this.svnPath = svnPath;
        this.revision = revision;
    }

    public SvnPath getSvnPath() {
        return svnPath;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        // Renders as the path, a colon and the revision, so revision 42 ends in :42.
        return svnPath + ":" + revision;
    }
}
