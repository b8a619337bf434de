package org.tmatesoft.translator.history;

import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * Told of the commits of a mirror, newest first.
 */
public interface HistoryHandler {

    /**
     * @param refs           the mapped refs that Git has on the commit
     * @param translatedRefs the mapped refs that stand at the commit in Subversion
     */
    void onCommit(RevCommit commit, Set<GitRefMapping> refs, Set<GitRefMapping> translatedRefs);
}
