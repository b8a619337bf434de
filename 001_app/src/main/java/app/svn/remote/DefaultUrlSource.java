package app.svn.remote;

import app.rebase.RemoteUrl;

/**
 * An svn-remote URL written in the config as it is, with an optional repository root.
 */
public class DefaultUrlSource implements SvnUrlProvider {

  private final RemoteUrl url;
  private final RemoteUrl root;

  public DefaultUrlSource(RemoteUrl url, RemoteUrl root) {
    this.url = url;
    this.root = root;
  }

  public RemoteUrl getUrl() {
    return url;
  }

  public boolean isRemoteOnly() {
    return true;
  }

  @Override
  public RemoteUrl getRoot() {
    return root;
  }

  @Override
  public boolean isOverridden() {
    return root != null;
  }
}
