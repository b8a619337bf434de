/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

/**
 * Revisions (start, end]: mergeinfo "11-15" is start 10, end 15. A non-inheritable range is
 * written with a trailing '*'.
 */
public final class SVNMergeRange {

    private final long startRevision;
    private final long endRevision;
    private final boolean inheritable;

    public SVNMergeRange(long startRevision, long endRevision, boolean inheritable) {
        this.startRevision = startRevision;
        this.endRevision = endRevision;
        this.inheritable = inheritable;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public String toString() {
        String text = endRevision == startRevision + 1 ? String.valueOf(endRevision) : (startRevision + 1) + "-" + endRevision;
        return inheritable ? text : text + "*";
    }
}
