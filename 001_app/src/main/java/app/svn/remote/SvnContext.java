package app.svn.remote;

import app.rebase.RemoteUrl;
import app.rebase.ScmType;

/**
 * The repository that holds .gitsvnextmodules, as relative submodule URLs see it: they start from its svn-remote
 * URL.
 */
public class SvnContext {

  private final GitConfigSource repository;
  /** readOnly: the context is only read; it never writes to the repository. */
  public SvnContext(GitConfigSource repository, boolean readOnly) {
    this.repository = repository;
  }

  /** The svn-remote's URL, or null when the repository has none. */
  public RemoteUrl getRemoteUrl() {
    RemoteConfig remote = repository.getRemoteRegistry().findRemote(ScmType.SVN);
    return remote == null ? null : remote.getBaseUrl();
  }
}
