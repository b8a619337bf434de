package app.rebase;

import app.svn.remote.GitConfigSource;
import app.svn.remote.Logger;
import app.svn.remote.MetaStore;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.BranchLayout;

/**
 * Sets a repository up for an svn project: creates it where it does not exist yet and adds the svn-remote of the
 * URL with its layout, or, for a submodule, with the one branch the submodule follows. A snapshot ("clean") remote
 * keeps no history; an original URL is the one its revisions are recorded under.
 */
public class CommandConfigurator extends BaseStep {

  private RemoteUrl remoteUrl;
  private final BranchLayout layout;
  private final ScmType scmType;
  private final SvnOptions options;
  private String path;
  private RemoteUrl originalUrl;
  private boolean clean;
  private boolean allowUpdate;
  private boolean dryRun;

  public CommandConfigurator(GitConfigSource repository, RemoteUrl remoteUrl, BranchLayout layout, ScmType scmType,
      SvnOptions options) {
    super(repository);
    this.remoteUrl = remoteUrl;
    this.layout = layout;
    this.scmType = scmType;
    this.options = options;
  }

  /** A submodule's repository, following branch; revision is where the submodule's fetch starts. */
  public CommandConfigurator(GitConfigSource repository, RemoteUrl remoteUrl, Change branch, long revision,
      SvnOptions options) {
    this(repository, remoteUrl, new BranchLayout(branch, null, null), ScmType.SVN, options);
  }

  public void setRemoteUrl(RemoteUrl remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  /** The project's path under the URL. */
  public void setPath(String path) {
    this.path = path;
  }

  public void setOriginalUrl(RemoteUrl originalUrl) {
    this.originalUrl = originalUrl;
  }

  public void setClean(boolean clean) {
    this.clean = clean;
  }

  /** An svn-remote of the same name is replaced rather than refused. */
  public void setAllowUpdate(boolean allowUpdate) {
    this.allowUpdate = allowUpdate;
  }

  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public void setAllowRemove(boolean allowRemove) {
  }

  public void setForced(boolean forced) {
  }

  public void setName(String name) {
  }

  public void setDepth(int depth) {
  }

  public void setRetries(int retries) {
  }

  public void setReinitialize(boolean reinitialize) {
  }

  @Override
  protected void prepare() {
    Logger.checkNotNull(remoteUrl);
  }

  @Override
  protected void run(FetchReporter reporter) {
    RemoteUrl url = path == null ? remoteUrl : remoteUrl.appendPath(path);
    Logger.get().info("Setting up svn-remote \"" + scmType + "\" at " + url + " in " + repository.getGitDir().getPath());
    if (dryRun) {
      return;
    }
    RemoteConfigs remotes = repository.getRemoteRegistry();
    if (allowUpdate && remotes.findRemote(scmType) != null) {
      remotes.removeRemote(repository.getGitConfig(), remotes.getRemoteSection(), scmType);
    }
    repository.createRepository(RemoteConfig.create(url, scmType, layout, originalUrl, null, false), repository.isBare(),
        true, null, options);
    if (clean) {
      MetaStore meta = repository.getMetaStore();
      meta.setValue(RemoteConfigs.SETTINGS, scmType.toString(), "snapshot", "true");
      meta.save();
    }
  }
}
