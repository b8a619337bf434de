/*
 * Adds up, over the trees passed to accumulate, how many entries each root directory holds.
 */
package app.svn.remote.tree;

import app.rebase.BlobId;
import app.svn.remote.GitConfigSource;

/**
 * Counts the entries of trees.
 */
public class Counter {

  private int total;

  public void accumulate(GitConfigSource repository, BlobId tree) {
    // Only the root level is counted, because list(null) does not descend into subtrees.
    total += new BlobNode(repository, tree).list(null).size();
  }

  public int getTotal() {
    return total;
  }
}
