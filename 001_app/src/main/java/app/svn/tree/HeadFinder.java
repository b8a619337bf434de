package app.svn.tree;

import app.rebase.BlobId;
import app.svn.remote.walk.RootTreeResolver;
import app.svn.remote.GitConfigSource;

/**
 * The tree of the HEAD commit.
 */
public class HeadFinder {

  public BlobId find(GitConfigSource repository) {
    return new RootTreeResolver().resolve(repository);
  }
}
