/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.io.fs;

/**
 * Whether commits made in this process release the locks they hold. Commits here never hold
 * locks (getCommitEditor takes none), so the flag only records the choice.
 */
public final class FSCommitter {

    private static volatile boolean autoUnlock;

    private FSCommitter() {
    }

    public static void setAutoUnlock(boolean value) {
        autoUnlock = value;
    }
}
