/*
 * Update listener that raises a flag shared through a one-element array whenever a handled
 * revision is a multiple of 128, for example 256 but not 257; it never clears the flag.
 */
package org.tmatesoft.translator.sync;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.UpdateListener;

class PeriodicFlagListener implements UpdateListener {
  final boolean[] flagHolder;
  final GitLocation owner;

  PeriodicFlagListener(GitLocation owner, boolean[] flagHolder) {
    this.owner = owner;
    this.flagHolder = flagHolder;
  }

  public void handle(BlobId commitId, Change branch, long revision) {
    // raise the flag once every 128 steps
    if ((revision & 0x7fL) == 0L) {
      flagHolder[0] = true;
    }
  }

}
