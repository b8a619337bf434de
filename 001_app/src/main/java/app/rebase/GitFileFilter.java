/*
 * Decides whether a RefChange passes, allowing edits to .gitattributes or .gitignore and otherwise
 * deferring to ALLOW_NEW. It keeps state between calls, so one instance must see changes in walk
 * order. After such a file matches, later changes related to the recorded path by
 * PathUtils.isAncestor are allowed. The flag is cleared once a path that is neither equal nor
 * related arrives.
 */
package app.rebase;

import app.svn.remote.PathUtils;

public class GitFileFilter implements AllowPolicy {

  private String lastPath = "";
  private boolean attributesChanged = false;

  @Override
  public boolean allows(final RefChange change) {
    final SvnRepoContext left = change.getEntry(0);
    final SvnRepoContext right = change.getEntry(1);
    final String path = change.getPath();

    if (attributesChanged && PathUtils.isAncestor(path, lastPath, false)) {
      return true;
    }
    if (!lastPath.equals(path)) {
      attributesChanged = false;
    }

    // A .gitattributes or .gitignore match records this path and allows the change without
    // consulting ALLOW_NEW.
    if (matchesNamedFile(left, right, ".gitattributes") ||
        matchesNamedFile(left, right, ".gitignore")) {
      lastPath = path;
      attributesChanged = true;
      return true;
    }

    return ALLOW_NEW.allows(change);
  }

  /**
   * True only when both sides are plain files whose heads differ and whose paths are exactly the
   * given name. For example, a changed ".gitignore" on both sides matches, but a path such as
   * "sub/.gitignore" does not.
   */
  private boolean matchesNamedFile(SvnRepoContext left, SvnRepoContext right, String filename) {
    if (left.getConfig() == EntryType.FILE && right.getConfig() == EntryType.FILE) {
      if (!org.vcs.git.util.ObjectUtil.equal(left.getHead(), right.getHead())) {
        if (filename.equals(left.getPath())
            && filename.equals(right.getPath())) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean denies(final RefChange change) {
    return ALLOW_NEW.denies(change);
  }

}
