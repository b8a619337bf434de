/*
 * Record of a run of commits between start and end, together with a limit, timestamp, direction
 * flag, revision and the shared RebaseState. The commit list is copied into an unmodifiable list,
 * so later changes to the caller's list don't show here.
 */
package app.rebase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public final class HistorySegment {
  final List commits;
  final RevCommit start;
  final RevCommit end;

  final int limit;

  final long timestamp;
  final boolean forward;
  final long revision;
  final RebaseState context;

  HistorySegment(
      final List list, final int limit,
      final RevCommit start, final RevCommit end,
      final long timestamp, final boolean forward,
      final long revision, final RebaseState context) {
    this.timestamp = timestamp;
    this.revision = revision;
    this.limit = limit;
    this.context = context;

    this.commits = Collections.unmodifiableList(
        new ArrayList(list));
    this.start = start;
    this.end = end;
    this.forward = forward;
  }

  public RevCommit getTip() {
    // Valid only when the segment holds more than limit commits. With limit 3, four commits return
    // the fourth, while exactly three fail the assertion.
    app.svn.remote.Logger.assertTrue(exceedsLimit());
    return (RevCommit) commits.get(commits.size() - 1);
  }

  public boolean exceedsLimit() {
    return commits.size() > limit;
  }

  public boolean hasRevision() {
    // -1 means no revision; any other value, zero included, counts as one.
    return revision != -1L;
  }
}
