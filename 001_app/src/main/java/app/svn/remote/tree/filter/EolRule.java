/*
 * Sets svn:eol-style to native on a file entry whose head blob is not binary; binary files and
 * entries of other kinds are left as they are.
 */
package app.svn.remote.tree.filter;

import app.rebase.Change;
import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.CommitBuilders;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;
import app.svn.remote.tree.Reducer;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A text file is sent with svn:eol-style native.
 */
public class EolRule implements Rule {

  /**
   * The repository whose blobs decide binary or text; the reducer passed to apply is not asked for
   * one here.
   */
  private final GitConfigSource repository;

  public EolRule(GitConfigSource repository, RemoteAccess remote, Change branch) {
    this.repository = repository;
  }

  public void apply(Reducer reducer, String path, SvnRepoContext entry) {
    // Same binary test as the mime-type rule, but negated.
    if (entry.getConfig() == EntryType.FILE && !CommitBuilders.isBinaryBlob(repository.getRepository(), entry.getHead())) {
      entry.setProperty("svn:eol-style", SVNPropertyValue.create("native"));
    }
  }
}
