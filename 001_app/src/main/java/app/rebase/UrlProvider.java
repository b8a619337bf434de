package app.rebase;

import app.svn.remote.CommitMapping;

import org.eclipse.jgit.lib.CommitBuilder;

/**
 * The revision each fetched commit stands for.
 */
public interface UrlProvider {

  /** The mapping of a commit, or null when it does not stand for a Subversion revision. */
  CommitMapping lookup(BlobId commit);

  CommitMapping lookupMapping(BlobId commit);

  CommitMapping findMapping(BlobId commit);

  default CommitMapping find(BlobId commit) {
    return lookup(commit);
  }

  /** Records that a commit, whose message does not say so, stands for the mapping's revision. */
  void put(BlobId commit, CommitMapping mapping);

  /** Adds the commit to the revision map of the ref. */
  void record(String uuid, String refName, long revision, BlobId commit);

  /** Inserts the commit with the message, recording that it stands for the mapping's revision. */
  BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping);
}
