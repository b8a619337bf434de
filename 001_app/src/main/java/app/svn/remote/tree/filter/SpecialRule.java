package app.svn.remote.tree.filter;

import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.tree.Reducer;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A symbolic link is sent as a special file, svn:special set.
 */
public class SpecialRule implements Rule {

  public SpecialRule(GitConfigSource repository) {
  }

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    if (entry.getConfig() == EntryType.SYMLINK) {
      entry.setProperty("svn:special", SVNPropertyValue.create("*"));
    }
  }
}
