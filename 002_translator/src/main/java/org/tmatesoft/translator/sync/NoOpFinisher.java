/*
 * Releasable whose release does nothing, for callers needing no cleanup.
 */
package org.tmatesoft.translator.sync;

final class NoOpFinisher implements Releasable {
  public void release() {
  }
}
