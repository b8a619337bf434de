/*
 * Implements RefChangeListener with empty onBegin and onEnd, so both notifications are ignored.
 */
package app.rebase;

final class NoOpListener implements RefChangeListener {

  public void onBegin(RefChange change) {
  }

  public void onEnd(RefChange change) {
  }
}
