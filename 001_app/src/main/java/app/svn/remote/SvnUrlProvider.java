package app.svn.remote;

import app.rebase.RemoteUrl;

/**
 * Where an svn-remote's URL comes from.
 */
public interface SvnUrlProvider {

  RemoteUrl getUrl();

  boolean isRemoteOnly();

  /** The repository root when it is configured apart from the URL, else null. */
  default RemoteUrl getRoot() {
    return null;
  }

  /** Whether the configuration gives the root, so that a root found on the server is stored with it. */
  default boolean isOverridden() {
    return false;
  }
}
