package app.svn.remote;

import app.rebase.Change;

/**
 * A branch of an svn-remote: the remote and the concrete binding of the branch.
 */
public class RemoteLocation {

  private final RemoteConfig remote;
  private final Change change;

  public RemoteLocation(RemoteConfig remote, Change change) {
    this.remote = remote;
    this.change = change;
  }

  public RemoteConfig getRemote() {
    return remote;
  }

  public Change getChange() {
    return change;
  }
}
