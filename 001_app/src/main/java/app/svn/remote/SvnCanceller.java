package app.svn.remote;

import org.tmatesoft.svn.core.ISVNCanceller;

/**
 * Never cancels: the engine's Subversion operations run to their end.
 */
class SvnCanceller implements ISVNCanceller {

  public void checkCancelled() {
  }
}
