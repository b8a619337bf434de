package app.svn.remote.tree.filter;

import app.rebase.SvnRepoContext;
import app.svn.remote.tree.Reducer;

/**
 * Gives a file entry of a branch's tree the Subversion properties of one kind.
 */
public interface Rule {

  void apply(Reducer reducer, String path, SvnRepoContext entry);
}
