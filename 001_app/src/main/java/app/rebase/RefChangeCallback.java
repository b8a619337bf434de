/*
 * Callbacks that receive the GitConfigSource each event concerns. It also carries the RepoCheck
 * and MergeStrategy contracts. Only onRepositoryOpen and onRefChange declare IOException, and only
 * onRefUpdate declares ConflictException.
 */
package app.rebase;

import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.errors.ConflictException;

import java.io.IOException;

public interface RefChangeCallback extends RepoCheck, MergeStrategy {

	public void onRepositoryOpen(GitConfigSource r) throws IOException;

	public void onRefUpdate(GitConfigSource r, RevisionRef newHead, BlobId headId, BlobId mergeBase) throws ConflictException;

	/**
	 * RefUpdater calls this with updateWorkingTree true while HEAD is detached at its old commit,
	 * and wraps any IOException it throws.
	 */
	public void onRefChange(GitConfigSource r, RevisionRef target, boolean updateWorkingTree) throws IOException;

	/**
	 * RefUpdater passes the current HEAD commit here just before detaching HEAD.
	 */
	public void onObjectUpdate(GitConfigSource r, BlobId object);

	public void onBranchName(GitConfigSource r, String name);

	public void onRepositoryLink(GitConfigSource r, GitConfigSource submoduleRepo);

	public void onFlags(GitConfigSource r, boolean added, boolean removed);
}
