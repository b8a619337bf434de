/*
 * Accepts every path except the file named .gitsvnextmodules.
 */
package app.svn.merge;

import app.rebase.Change;

public class GitModulesFilter extends PathFilter {

  @Override
  public boolean matches(Change node, String path, boolean file) {
    return !".gitsvnextmodules".equals(path);
  }
}
