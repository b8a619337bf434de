package app.svn.remote.walk;

import app.rebase.BlobId;
import app.rebase.GitRef;
import app.svn.remote.GitConfigSource;

/**
 * The root tree of the HEAD commit, or null without one.
 */
public class RootTreeResolver {

  public BlobId resolve(GitConfigSource repository) {
    BlobId head = repository.resolveBlob(GitRef.HEAD);
    return head == null ? null : repository.getTreeOfCommit(head);
  }
}
