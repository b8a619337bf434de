/*
 * Counts log entries per distinct commit author while a Subversion log runs, and aborts the run
 * once too many distinct authors appear; the tally map is the state read by both getters.
 */
package org.tmatesoft.translator.sync;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;

class AuthorCountingHandler implements ISVNLogEntryHandler {
  private final Map authorCounts;
  private int limit;
  final LicenseValidator owner;

  AuthorCountingHandler(LicenseValidator owner, int budget) {
    this.owner = owner;
    limit = budget;
    authorCounts = new HashMap();
  }

  public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
    if (logEntry == null) {
      return;
    }

    final String author = logEntry.getAuthor();
    countAuthor(author);

    // A budget of zero or less disables the check. Example: budget 10 cancels on the first entry
    // that brings the distinct count to 18, since 18 > 10 + 7.
    if (limit > 0) {
      int authors = getAuthorCount();
      if (authors > limit + 7) {
        SVNErrorManager.cancel(String.format("Cancelling committers limit check; authors: %s; committers limit: %s", authors, limit), SVNLogType.FSFS);
      }
    }
  }

  /**
   * A null author is a valid HashMap key, so entries without an author count together as one more
   * author.
   */
  private void countAuthor(String value) {
    Integer count = (Integer) authorCounts.get(value);
    if (count == null) {
      count = 0;
    }
    count = count.intValue() + 1;
    authorCounts.put(value, count);
  }

  public int getAuthorCount() {
    return authorCounts.size();
  }

  /**
   * Example: n = 2 counts the authors seen exactly once.
   */
  public int countAuthorsBelow(int n) {
    int total = 0;
    for (Object o : authorCounts.values()) {
      Integer count = (Integer) o;
      if (count == null || count.intValue() < n) {
        total++;
      }
    }
    return total;
  }

}
