package app.svn.remote;

import app.rebase.Change;

import java.util.Collection;

/**
 * Finds the svn-remote and branch binding that something belongs to.
 */
public interface RemoteLookup {

  RemoteConfig selectRemote(Collection remotes);

  Change resolveChange(RemoteConfig remote);
}
