package app.rebase;

import app.svn.remote.RevisionRef;
import app.svn.remote.SvnGitRepository;
import app.errors.ConflictException;

public interface RefChangeCallback extends RepoCheck, MergeStrategy {

	public void onRepositoryOpen(SvnGitRepository r);

	/**
	 * May throw ConflictException. RefUpdater calls onRefChange with updateWorkingTree true and
	 * onObjectUpdate with the previous HEAD id.
	 */
	public void onRefUpdate(SvnGitRepository r, RevisionRef newHead, BlobId headId, BlobId mergeBase) throws ConflictException;

	public void onRefChange(SvnGitRepository r, RevisionRef target, boolean updateWorkingTree);

	public void onObjectUpdate(SvnGitRepository r, BlobId object);

	public void onBranchName(SvnGitRepository r, String name);

	public void onRepositoryLink(SvnGitRepository r, SvnGitRepository submoduleRepo);

	public void onFlags(SvnGitRepository r, boolean added, boolean removed);
}
