/*
 * Builds a merge commit for rewritten parents. It writes a copy of the merge-info commit onto the
 * new parent ids, then a copy of each original parent commit on its matching new parent. It hands
 * every written commit to the merge strategy and reports the tree of whatever HEAD resolves to
 * afterwards.
 */
package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.GitRef;
import app.rebase.MergeStrategy;
import app.errors.AppException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class MergeCommits {

    public static BlobId createMergeCommit(
            GitConfigSource repo,
            RevCommit mergeInfoCommit,
            List newParents,
            List parentCommits,
            MergeStrategy mergeStrategy) {
        // newParents and parentCommits are paired by index below, so element i of each must
        // describe the same parent.
        Logger.checkSameSize(newParents.size(), parentCommits.size());

        int parentCount = newParents.size();
        ObjectId[] parentIds = new ObjectId[parentCount];
        List builders = new ArrayList();

        // collect the new parent ids
        for (int i = 0; i < parentCount; i++) {
            BlobId newParent = (BlobId) newParents.get(i);
            parentIds[i] = newParent.toObjectId();
        }

        // The first commit written copies mergeInfoCommit with all new parents and an empty
        // message, so it is first in the list given to the strategy.
        CommitBuilder builder = CommitBuilders.toCommitBuilder(mergeInfoCommit);
        builder.setParentIds(parentIds);
        builder.setMessage("");
        builders.add(repo.insertCommit(builder));

        for (int i = 0; i < parentCount; i++) {
            BlobId parentCommitId = (BlobId) parentCommits.get(i);

            RevCommit parentCommit = repo.parseCommit(parentCommitId);

            builder = CommitBuilders.toCommitBuilder(parentCommit);
            // Each copy gets one parent, the new parent at its index; e.g. with two pairs the list
            // is: merge copy, parentCommits[0] on newParents[0], parentCommits[1] on
            // newParents[1].
            builder.setParentId(parentIds[i]);
            builders.add(repo.insertCommit(builder));
        }

        if (builders.size() == 0) {
            throw new AppException("Empty commits list");
        }

        mergeStrategy.apply(repo, builders);

        BlobId head = repo.resolveBlob(GitRef.HEAD);
        if (head == null) {
            throw new AppException("Cannot resolve merge: cannot resolve HEAD commit");
        }
        mergeInfoCommit = repo.parseCommit(head);
        // Returns the tree id of the HEAD commit, not a commit id.
        return BlobId.of(mergeInfoCommit.getTree().getId());
    }
}
