/*
 * Extends Journal so that a commit the superclass does not track still counts as tracked when the
 * base journal's delegate finds it.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;

import java.util.Collection;

public class TrackingJournal extends Journal {
	public TrackingJournal(GitConfigSource repository) {
		super(repository);
	}

	public TrackingJournal(GitConfigSource repository, BlobId target, BlobId branch, Collection<BlobId> refs) {
		super(repository, target, branch, refs);
	}

	@Override
	public boolean isTracked(BlobId commit) {
		if (super.isTracked(commit)) {
			return true;
		}
		// Without a base journal, only the superclass answer counts.
		if (base == null) {
			return false;
		}
		if (base.getDelegate().find(commit) == null) {
			return false;
		}
		// a commit known to the base journal is tracked from now on
		added.add(commit);
		return true;
	}
}
