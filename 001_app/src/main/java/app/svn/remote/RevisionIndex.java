package app.svn.remote;

import app.rebase.BlobId;

import java.util.Collection;

/**
 * The revision-to-commit map of one ref.
 */
public interface RevisionIndex {

  BlobId getCommit(long revision);

  /** The latest fetched revision at or before revision and not below minimum; -1 if none. */
  long revisionOrBefore(long revision, int minimum);

  void clear();

  void addCommit(BlobId commit, long revision);

  /** The commit of the latest fetched revision in from..to, or null. */
  BlobId findLastCommit(long to, long from);

  /** The commit of the earliest fetched revision in from..to, or null. */
  BlobId findFirstCommit(long from, long to);

  Collection<BlobId> getCommitsBetween(long from, long to);
}
