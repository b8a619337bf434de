/*
 * Wraps a JGit RevCommit and reads each value from it when asked, turning the commit's parents
 * into BlobIds for the planner.
 */
package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * What a push needs of a Git commit: its id, author, date, message, tree and parents.
 */
public final class ConvertedNode {

    private final RevCommit commit;

    public ConvertedNode(RevCommit commit) {
        this.commit = commit;
    }

    public String getId() {
        return commit.getId().name();
    }

    public PersonIdent getAuthorIdent() {
        return commit.getAuthorIdent();
    }

    public Date getDate() {
        // The date is the committer's time, not the author's, so an amended or rebased commit
        // carries the time it was last committed.
        return commit.getCommitterIdent().getWhen();
    }

    public String getMessage() {
        return commit.getFullMessage();
    }

    public ObjectId getTree() {
        return commit.getTree().getId();
    }

    /**
     * Parents keep Git's order: a merge with parents A then B gives [A, B], and index 0 is the
     * first parent that collectRefs and assignShelves follow.
     */
    public List<BlobId> getParents() {
        List<BlobId> parents = new ArrayList<BlobId>();
        for (RevCommit parent : commit.getParents()) {
            parents.add(BlobId.of(parent));
        }
        return parents;
    }
}
