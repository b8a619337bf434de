package app.svn.remote.tree;

import app.rebase.BlobId;
import app.rebase.SvnRepoContext;

import java.util.List;

/**
 * A tree whose file entries carry the Subversion properties the reducer's rules give them.
 */
public class FilteredNode extends Node {

  private final Node node;
  private final Reducer reducer;
  private final String path;

  /** path: where the tree's root stands, "" for the branch itself. */
  public FilteredNode(Node node, Reducer reducer, String path) {
    this.node = node;
    this.reducer = reducer;
    this.path = path;
  }

  @Override
  public List<SvnRepoContext> list(SvnRepoContext dir) {
    List<SvnRepoContext> entries = node.list(dir);
    for (SvnRepoContext entry : entries) {
      reducer.reduce(path.isEmpty() ? entry.getPath() : path + "/" + entry.getPath(), entry);
    }
    return entries;
  }

  @Override
  public BlobId getId() {
    return node.getId();
  }

  @Override
  public void close() {
    node.close();
  }
}
