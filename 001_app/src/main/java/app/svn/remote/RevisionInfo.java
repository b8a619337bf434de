package app.svn.remote;

import app.rebase.BlobId;

/**
 * The revisions fetched into one ref.
 */
public interface RevisionInfo {

  /** The commit of the revision, or of the latest fetched revision before it; null if none. */
  BlobId getBlobAt(long revision);

  long getFirstRevision();

  long getLastRevision();
}
