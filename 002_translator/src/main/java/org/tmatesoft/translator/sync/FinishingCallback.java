/*
 * Log callback that ignores every range and change notice and only releases its finisher when the
 * log finishes.
 */
package org.tmatesoft.translator.sync;

import engine.core.git.internal.errors.CallbackException;
import engine.core.git.internal.model.ChangeType;
import engine.core.git.internal.model.LogCallback;
import org.tmatesoft.translator.util.ReleaseException;

class FinishingCallback implements LogCallback {
  final Releasable finisher;
  final GitLocation owner;

  FinishingCallback(GitLocation owner, Releasable finisher) {
    this.owner = owner;
    this.finisher = finisher;
  }

  public void onRange(long fromRevision, long toRevision) {
  }

  public void onChange(long revision, String path, boolean isDirectory, ChangeType changeType, long toRevision) {
  }

  public void onFinish() {
    try {
      finisher.release();
    } catch (ReleaseException e) {
      // The release failure is rethrown unchecked because onFinish declares no checked exceptions;
      // only the message is passed along.
      throw new CallbackException(e.getMessage());
    }
  }

}
