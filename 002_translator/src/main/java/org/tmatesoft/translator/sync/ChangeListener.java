/*
 * Log callback that passes the target revision of each change of the TRACKED kind to the
 * collector, and releases the finisher when the log ends; range notices are ignored.
 */
package org.tmatesoft.translator.sync;

import engine.core.git.internal.errors.CallbackException;
import engine.core.git.internal.model.ChangeType;
import engine.core.git.internal.model.LogCallback;
import org.tmatesoft.translator.mapping.ChangeKinds;
import org.tmatesoft.translator.util.ReleaseException;

class ChangeListener implements LogCallback {
  final RevisionListener collector;
  final Releasable finisher;
  final GitLocation owner;

  ChangeListener(GitLocation owner, RevisionListener collector, Releasable finisher) {
    this.owner = owner;
    this.collector = collector;
    this.finisher = finisher;
  }

  public void onRange(long fromRevision, long toRevision) {
  }

  public void onChange(long revision, String path, boolean isDirectory, ChangeType changeType, long toRevision) {
    if (changeType == ChangeKinds.TRACKED) {
      collector.onRevision(toRevision);
    }
  }

  public void onFinish() {
    try {
      finisher.release();
    } catch (ReleaseException e) {
      // onFinish declares no checked exceptions, so the release failure is rethrown as the
      // unchecked callback exception carrying its message.
      throw new CallbackException(e.getMessage());
    }
  }

}
