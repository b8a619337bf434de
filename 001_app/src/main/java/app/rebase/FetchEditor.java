package app.rebase;

import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.BranchLayout;

/**
 * Makes the repository a detached fetch brings the history into: bare, with the svn-remote of the URL and layout.
 */
public class FetchEditor extends BaseStep {

  private final RemoteUrl url;
  private final BranchLayout layout;
  private final ScmType remoteName;
  private final SvnOptions options;
  private boolean layoutCompatible;

  public FetchEditor(GitConfigSource repository, RemoteUrl url, BranchLayout layout, ScmType remoteName,
      SvnOptions options) {
    super(repository);
    this.url = url;
    this.layout = layout;
    this.remoteName = remoteName;
    this.options = options;
  }

  /** Whether the svn-remote goes into .git/config, as in the main repository. */
  public void setLayoutCompatible(boolean layoutCompatible) {
    this.layoutCompatible = layoutCompatible;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected void run(FetchReporter reporter) {
    repository.createRepository(RemoteConfig.create(url, remoteName, layout, false), true, layoutCompatible, null,
        options);
  }
}
