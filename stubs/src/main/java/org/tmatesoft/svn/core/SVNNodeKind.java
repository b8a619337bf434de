/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public enum SVNNodeKind {
    NONE, FILE, DIR;

    /** The kind as svn --xml writes it: "file" or "dir". */
    public static SVNNodeKind parseKind(String kind) {
        return "dir".equals(kind) ? DIR : "file".equals(kind) ? FILE : NONE;
    }
}
