package app.svn.remote.tree;

import app.rebase.BlobId;
import app.rebase.EntryType;
import app.rebase.SvnRepoContext;

import java.util.Collections;
import java.util.List;

/**
 * A tree that a walk reads directory by directory.
 */
public abstract class Node {

  /** The tree with nothing in it. */
  public static final Node EMPTY = new Node() {
    @Override
    public List<SvnRepoContext> list(SvnRepoContext dir) {
      return Collections.emptyList();
    }
  };

  /** The entries of a directory of the tree (null: its root), by name. */
  public abstract List<SvnRepoContext> list(SvnRepoContext dir);

  /** The entry at a path below the root, or null. */
  public SvnRepoContext find(String path) {
    SvnRepoContext found = null;
    for (String name : path.split("/")) {
      if (found != null && found.getConfig() != EntryType.TREE) {
        return null;
      }
      SvnRepoContext parent = found;
      found = null;
      for (SvnRepoContext entry : list(parent)) {
        if (entry.getPath().equals(parent == null ? name : parent.getPath() + "/" + name)) {
          found = entry;
        }
      }
      if (found == null) {
        return null;
      }
    }
    return found;
  }

  /** The id of the root tree, or null for an empty tree. */
  public BlobId getId() {
    return null;
  }

  public void close() {
  }
}
