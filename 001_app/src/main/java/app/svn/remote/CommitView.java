package app.svn.remote;

import app.rebase.BlobId;

/**
 * A commit seen with what it stands for in Subversion.
 */
public class CommitView {

  private final GitConfigSource repository;
  private final BlobId commit;

  public CommitView(GitConfigSource repository, BlobId commit) {
    this.repository = repository;
    this.commit = commit;
  }
}
