package app.svn.remote.tree.filter;

import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.tree.Reducer;

/**
 * A Git submodule's commit has no content that Subversion can hold, so it is not sent.
 */
public class NormalizeRule implements Rule {

  public NormalizeRule(GitConfigSource repository) {
  }

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    if (entry.getConfig() == EntryType.GITLINK) {
      entry.setHead(null);
    }
  }
}
