/*
 * Gives svn:executable the value "*" to each entry whose isBare reports true.
 */
package app.svn.remote.tree.filter;

import app.rebase.SvnRepoContext;
import app.svn.remote.tree.Reducer;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * An executable file is sent with svn:executable.
 */
public class ExecutableRule implements Rule {

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    if (entry.isBare()) {
      // Subversion looks only at whether the property exists.
      entry.setProperty("svn:executable", SVNPropertyValue.create("*"));
    }
  }
}
