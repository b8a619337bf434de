/*
 * Leaves all three reporter callbacks empty, so passing it silences progress and entry output.
 */
package app.rebase;

/**
 * Reports nothing.
 */
class NoOpReporter implements FetchReporter {

  public void reportProgress(long current, long total) {
  }

  public void reportEntry(long revision, String text, boolean flag, ProgressMessage message, long count) {
  }

  public void finish() {
  }
}
