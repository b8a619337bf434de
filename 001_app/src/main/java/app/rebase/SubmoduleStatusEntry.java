package app.rebase;

import app.svn.remote.SubmoduleEntry;

/**
 * An svn submodule with its status: the entry, the URL it resolves to (null when it does not), the Git HEAD and the
 * svn branch's commit at the entry's revision (null when unknown).
 */
public class SubmoduleStatusEntry {

  private final BranchStatus status;
  private final SubmoduleEntry entry;
  private final RemoteUrl remoteUrl;

  public SubmoduleStatusEntry(BranchStatus status, SubmoduleEntry entry, RemoteUrl remoteUrl, BlobId gitHead,
      BlobId svnHead, boolean locked, boolean initialized) {
    this.status = status;
    this.entry = entry;
    this.remoteUrl = remoteUrl;
  }

  public BranchStatus getStatus() {
    return status;
  }

  public SubmoduleEntry getEntry() {
    return entry;
  }

  public RemoteUrl getRemoteUrl() {
    return remoteUrl;
  }
}
