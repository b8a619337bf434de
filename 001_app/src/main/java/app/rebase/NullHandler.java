/*
 * Submodule resolver whose callback ignores its arguments and does nothing.
 */
package app.rebase;

import app.svn.remote.SubmoduleEntry;

final class NullHandler implements SubmoduleResolver {

  public void resolveSubmodule(SubmoduleStatusEntry statusEntry, SubmoduleEntry submoduleEntry, RemoteUrl path) {
  }
}
