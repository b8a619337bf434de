/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public final class SVNLogEntryPath {

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    public String getPath() {
        return path;
    }

    /** 'A', 'D', 'M' or 'R'. */
    public char getType() {
        return type;
    }

    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }
}
