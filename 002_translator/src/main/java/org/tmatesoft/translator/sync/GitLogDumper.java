/*
 * Logs each commit it is told of, then lists the paths that differ between the commit's tree and
 * its first parent's tree, or an empty tree for a root commit. The TreeWalk and RevWalk are
 * supplied by the caller and shared across every call, so each call first resets the walk. A
 * failure while reading trees is logged and the call returns normally.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.tmatesoft.translator.history.HistoryHandler;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * Logs each commit it is told of: id, refs, author, date, message and the paths it changes
 * against its first parent.
 */
class GitLogDumper implements HistoryHandler {

    private final TreeWalk treeWalk;
    private final RevWalk revWalk;

    GitLogDumper(TreeWalk treeWalk, RevWalk revWalk) {
        this.treeWalk = treeWalk;
        this.revWalk = revWalk;
    }

    public void onCommit(RevCommit commit, Set<GitRefMapping> refs, Set<GitRefMapping> translatedRefs) {
        ErrorLogger log = ErrorLogger.getInstance();
        log.info("commit %s refs %s, in Subversion %s", commit.name(), refs, translatedRefs);
        log.info("Author: %s <%s> %s", commit.getAuthorIdent().getName(), commit.getAuthorIdent().getEmailAddress(), commit.getAuthorIdent().getWhen());
        log.info("%s", commit.getFullMessage());
        try {
            // The walk is shared, so reset drops the trees and filter left from the previous
            // commit; without it, this commit's trees would be added beside the old ones.
            treeWalk.reset();
            if (commit.getParentCount() > 0) {
                // The RevCommit parent may not be parsed yet, so it is parsed through the RevWalk
                // to reach its tree.
                treeWalk.addTree(revWalk.parseCommit(commit.getParent(0)).getTree());
            } else {
                treeWalk.addTree(new EmptyTreeIterator());
            }
            treeWalk.addTree(commit.getTree());
            // ANY_DIFF passes only entries whose contents differ between the two trees, so
            // unchanged paths are not logged.
            treeWalk.setFilter(TreeFilter.ANY_DIFF);
            while (treeWalk.next()) {
                log.info("\t%s", treeWalk.getPathString());
            }
        } catch (IOException e) {
            log.error(e, "Failed to list the paths of commit %s", commit.name());
        }
    }
}
