/*
 * Progress callback contract; NONE is a shared NoOpReporter for callers that need no reporting.
 */
package app.rebase;

public interface FetchReporter {

  FetchReporter NONE = new NoOpReporter();

  void reportProgress(long current, long total);

  void reportEntry(long revision, String text, boolean flag, ProgressMessage message, long count);

  void finish();
}
