package app.svn.merge;

import app.rebase.Change;

/**
 * Decides which paths of a branch are fetched, and counts how deep an edit is inside a rejected node.
 */
public abstract class PathFilter {

  /** The nesting counter EditorFilter uses when no filter is set; it accepts every path. */
  public static PathFilter dirFilter = new PathFilter() {
    @Override
    public boolean matches(Change node, String path, boolean file) {
      return true;
    }
  };

  private int depth;

  /** The paths a commit keeps out of Subversion: those the fetch does not take either. */
  public static PathFilter combined() {
    final PathFilter fetched = new GitModulesFilter();
    return new PathFilter() {
      @Override
      public boolean matches(Change node, String path, boolean file) {
        return !fetched.matches(node, path, file);
      }
    };
  }

  public abstract boolean matches(Change node, String path, boolean file);

  public boolean isActive() {
    return depth > 0;
  }

  public void enter() {
    depth++;
  }

  public void exit() {
    depth--;
  }
}
