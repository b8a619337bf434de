/*
 * Wraps another Subversion log handler and forwards only those entries for which the path filter
 * keeps at least one changed path; null entries are dropped.
 */
package org.tmatesoft.translator.sync;

import java.util.Collection;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.util.TranslatorException;

class FilteredLogHandler implements ISVNLogEntryHandler {
  final LogPathFilter filter;
  private final ISVNLogEntryHandler delegate;

  public FilteredLogHandler(LogPathFilter filter, ISVNLogEntryHandler delegate) {
    this.filter = filter;
    this.delegate = delegate;
  }

  public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
    if (logEntry == null) {
      return;
    }
    try {
      final Collection<?> filteredPaths = filter.filterPaths(logEntry);
      if (!filteredPaths.isEmpty()) {
        delegate.handleLogEntry(logEntry);
      }
    } catch (TranslatorException e) {
      // handleLogEntry may only throw SVNException, so a filter failure is reported through
      // SVNErrorManager.error, which throws it as an SVNException with the original as cause.
      SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.FSFS);
    }
  }

}
