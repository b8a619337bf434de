package app.rebase;

/**
 * A line of a ref's revision map: a revision and the commit that stands for it.
 */
public class RevisionEntry {

  private final long revision;
  private final BlobId commit;

  public RevisionEntry(long revision, BlobId commit) {
    this.revision = revision;
    this.commit = commit;
  }

  public long getRevision() {
    return revision;
  }

  public BlobId getCommit() {
    return commit;
  }
}
