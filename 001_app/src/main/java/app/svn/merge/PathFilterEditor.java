/*
 * Drops the edits whose paths the filter rejects, judging each path against the branch of the
 * current branch event. It remembers that branch when the branch is opened.
 */
package app.svn.merge;

import app.rebase.Change;

/**
 * Passes on the edits whose paths a PathFilter accepts.
 */
public class PathFilterEditor extends EditorFilter {

  private final PathFilter filter;
  /**
   * Set only by enterDir and openDirEntry, so acceptPath sees null until a branch event arrives.
   */
  private Change branch;

  public PathFilterEditor(DeltaEditor delegate, PathFilter filter) {
    super(delegate);
    this.filter = filter;
    // Also hands the same filter to the base class, which counts the nesting through it.
    setPathFilter(filter);
  }

  @Override
  public void enterDir(Change dir, String path, long rev) {
    branch = dir;
    super.enterDir(dir, path, rev);
  }

  @Override
  public void openDirEntry(Change dir, long rev) {
    branch = dir;
    super.openDirEntry(dir, rev);
  }

  @Override
  protected boolean acceptPath(String path, boolean file) {
    return filter.matches(branch, path, file);
  }
}
