/*
 * Walks a Git mirror's commits newest first from a set of tips. For each commit it reports which
 * mapped refs Git has on it and which stand there in Subversion. The tips are the given start
 * commits plus the commit ids that both ref indexes list. The RevWalk comes from a shared
 * ObjectCache and is reset before use.
 */
package org.tmatesoft.translator.history;

import app.errors.AppException;
import app.rebase.BlobId;
import com.gitlib.internal.core.repo.GitConnection;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.mapping.NodeIndex;
import org.tmatesoft.translator.mapping.RefResolver;

/**
 * Walks a mirror's history from the given commits, the refs that Git has and the refs as they
 * stand in Subversion, newest commit first.
 */
public class HistoryWalker {

    private final GitConnection access;
    private final ObjectCache objects;
    private final List<BlobId> starts;
    private final NodeIndex refs;
    private final RefResolver translatedRefs;

    public HistoryWalker(GitConnection access, ObjectCache objects, List<BlobId> starts, NodeIndex refs, RefResolver translatedRefs) {
        this.access = access;
        this.objects = objects;
        this.starts = starts;
        this.refs = refs;
        this.translatedRefs = translatedRefs;
    }

    /** Hands at most maxEntries commits to handler. */
    public void walk(int maxEntries, HistoryHandler handler) {
        // The Subversion-side refs are collected again on every walk rather than kept from an
        // earlier call.
        NodeIndex translated = translatedRefs.collectRefs(access);
        // The linked set drops duplicate tips and keeps the start commits first.
        Set<BlobId> tips = new LinkedHashSet<BlobId>(starts);
        tips.addAll(refs.getPaths());
        tips.addAll(translated.getPaths());

        RevWalk walk = objects.getWalk();
        try {
            walk.reset();
            walk.sort(RevSort.COMMIT_TIME_DESC);
            for (BlobId tip : tips) {
                walk.markStart(walk.parseCommit(tip.getObjectId()));
            }
            int count = 0;
            for (RevCommit commit : walk) {
                // The count is checked before a commit is handled, so a maxEntries of 2 hands over
                // two commits and stops at the third, and 0 or less hands over none.
                if (count++ >= maxEntries) {
                    break;
                }
                BlobId id = BlobId.of(commit);
                handler.onCommit(commit, refs.getReferences(id), translated.getReferences(id));
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
