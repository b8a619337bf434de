package org.tmatesoft.translator.sync;

import engine.core.git.internal.model.ProgressListener;
import engine.core.git.internal.model.RefBinding;
import engine.core.git.internal.model.RepoPath;

class PeriodicFlagListener implements ProgressListener {
  final boolean[] flagHolder;
  final SyncRepository owner;

  PeriodicFlagListener(SyncRepository owner, boolean[] flagHolder) {
    this.owner = owner;
    this.flagHolder = flagHolder;
  }

  /**
   * Matches revisions 0, 128, 256 and so on. The flag is only ever set here, never cleared, and
   * the owner sees it through the shared array.
   */
  public void onProgress(RepoPath oldRef, RefBinding newRef, long gitRev) {
    // raise the flag once every 128 steps
    if ((gitRev & 0x7fL) == 0L) {
      flagHolder[0] = true;
    }
  }

}
