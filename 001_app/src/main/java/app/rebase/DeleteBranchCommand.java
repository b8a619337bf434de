/*
 * Deletes a remote branch by sending a delete-only commit with a "Removed branch" message. The
 * branch and remote come either from a local ref, resolved through its commit view in run, or from
 * an explicit remote id and branch. The commit is based on expectedRev, or on the remote's last
 * fetched revision when expectedRev is -1.
 */
package app.rebase;

import app.svn.remote.CommitView;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.GitConfigSource;
import app.svn.remote.Logger;

public class DeleteBranchCommand extends BaseStep {

	private final GitRef refToDelete;
	private Change branch;
	private final ScmType remoteId;
	private final long expectedRev;

	public DeleteBranchCommand(
			GitConfigSource manager,
			GitRef ref) {
		super(manager);
		this.refToDelete = ref;
		this.branch = null;
		this.remoteId = null;
		this.expectedRev = -1L;
	}

	public DeleteBranchCommand(
			GitConfigSource manager,
			ScmType remoteId,
			Change branch) {
		// -1 means the last fetched revision is used.
		this(manager, remoteId, branch, -1L);
	}

	public DeleteBranchCommand(
			GitConfigSource manager,
			ScmType remoteId,
			Change branch,
			long expectedRev) {
		super(manager);
		this.remoteId = remoteId;
		this.branch = branch;
		this.expectedRev = expectedRev;
		this.refToDelete = null;
	}

	protected void run(FetchReporter reporter) {
		// Must run first: in ref mode it also sets branch, which the message below reads.
		RemoteConfig remote = this.resolveBranchRef(this.repository.getRemoteRegistry(), this.refToDelete,
				this.remoteId);
		RemoteAccess remoteRepository = this.repository.createRemote(remote);
		CommitOperation cmd = new CommitOperation(this.repository, remoteRepository, BlobId.none(), BlobId.none(),
				this.branch,
				this.expectedRev == -1L ? remoteRepository.getLastFetchedRevision() : this.expectedRev);
		cmd.setCommitMessage("Removed branch " + this.branch.getName());
		cmd.setDeleteOnly(true);
		cmd.end(reporter);
	}

	protected void prepare() {
		// In ref mode, remoteId and branch are filled in during run instead.
		if (this.refToDelete == null) {
			Logger.checkNotNull(this.remoteId);
			Logger.checkNotNull(this.branch);
		}

	}

	private RemoteConfig resolveBranchRef(RemoteConfigs remotes, GitRef ref,
			ScmType initialRemoteId) {
		if (ref == null) {
			return remotes.getRemote(initialRemoteId);
		} else {
			CommitView sync = this.repository.commitViewOfRef(ref);
			sync.load();
			sync.resolve();
			this.branch = sync.getBranch();
			return sync.getRemoteConfig();
		}
	}

}
