/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public final class SVNDirEntry {

    private final String name;
    private final SVNNodeKind kind;
    private final long revision;

    /** revision is the last revision that changed the entry. */
    public SVNDirEntry(String name, SVNNodeKind kind, long revision) {
        this.name = name;
        this.kind = kind;
        this.revision = revision;
    }

    public String getName() {
        return name;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    public long getRevision() {
        return revision;
    }

    public String toString() {
        return name + " (" + kind + ", r" + revision + ")";
    }
}
