/*
 * Names a revision either by git ref or by commit id; each constructor sets one and leaves the
 * other null. getName and getShortName use the ref when present, else the commit id, and the typed
 * getters pass the value through Logger.requireNonNull.
 */
package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.GitRef;

public class RevisionRef {

    public static final RevisionRef DEFAULT = new RevisionRef(GitRef.DEFAULT);

    private final GitRef ref;
    private final BlobId commitId;

    public RevisionRef(GitRef ref) {
        this.ref = ref;
        commitId = null;
    }

    public RevisionRef(BlobId commitId) {
        ref = null;
        this.commitId = commitId;
    }

    public boolean isCommit() {
        return commitId != null;
    }

    public boolean isRef() {
        return ref != null;
    }

    public GitRef getRef() {
        Logger.requireNonNull(ref);
        return ref;
    }

    public BlobId getCommitId() {
        Logger.requireNonNull(commitId);
        return commitId;
    }

    public String getName() {
        return ref != null ? ref.getName() : commitId.toString();
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getShortName() {
        return ref != null ? ref.getShortRef().getName() : commitId.toString();
    }
}
