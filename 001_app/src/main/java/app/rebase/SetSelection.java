package app.rebase;

import app.svn.remote.tree.filter.Selection;

import java.util.Set;

/**
 * The deletion roots of a commit that exist in the repository.
 */
final class SetSelection implements Selection {

  private final Set<String> paths;

  SetSelection(CommitOperation operation, Set<String> paths) {
    this.paths = paths;
  }

  public boolean contains(String path) {
    return paths.contains(path);
  }
}
