/*
 * Implements the three RefListener callbacks as empty methods, so a rebase reports nothing.
 */
package app.rebase;

/**
 * Ignores the rebase's progress.
 */
final class SilentRefListener implements RefListener {

  public void onStart(RebaseState state) {
  }

  public void onFinish(RebaseState state) {
  }

  public void onProgress(RebaseState state) {
  }
}
