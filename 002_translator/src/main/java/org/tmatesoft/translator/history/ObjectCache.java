/*
 * Holds one RevWalk built on the mirror's repository. Only code in this package can get it, and
 * HistoryWalker resets it before each walk.
 */
package org.tmatesoft.translator.history;

import com.gitlib.internal.core.repo.GitConnection;

import org.eclipse.jgit.revwalk.RevWalk;

/**
 * The commits of a mirror, parsed once.
 */
public class ObjectCache {

    private final RevWalk walk;

    public ObjectCache(GitConnection access) {
        this.walk = new RevWalk(access.getRepository());
    }

    RevWalk getWalk() {
        return walk;
    }
}
