/*
 * Adapts ChangeSink onto SubmoduleUpdater. Each onChange forwards the remote id, old revision,
 * target branch and remote revision to owner.applyUpdate together with the stored editor, status,
 * path and repository, then sets flags[0]. The array is shared with the creator, so the creator
 * can see that a change arrived.
 */
package app.rebase;

import app.svn.remote.ConfigEditor;
import app.svn.remote.GitConfigSource;

class ReferenceCallback implements ChangeSink {
    final ConfigEditor editor;
    final BranchStatus status;
    final String pathName;
    final GitConfigSource context;
    final boolean[] flags;
    final SubmoduleUpdater owner;

    ReferenceCallback(SubmoduleUpdater owner, ConfigEditor editor, BranchStatus branchStatus, String pathName, GitConfigSource repository, boolean[] toUpdate) {
        this.owner = owner;
        this.editor = editor;
        this.status = branchStatus;
        this.pathName = pathName;
        this.context = repository;
        this.flags = toUpdate;
    }

    public void onChange(ScmType remoteId, GitRef anchor, BlobId stubId, long oldRevision, boolean count,
                         Change target, long svnVersion, boolean stopHere, boolean force) {

        // anchor, stubId, count, stopHere and force are ignored.
        owner.applyUpdate(this.editor, this.status, remoteId, oldRevision, target, svnVersion, this.pathName, this.context);
        this.flags[0] = true;
    }

}
