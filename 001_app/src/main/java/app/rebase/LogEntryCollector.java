/*
 * Receives SVNKit log entries and appends each to the list supplied by the caller, in the order
 * the callbacks arrive.
 */
package app.rebase;

import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

class LogEntryCollector implements ISVNLogEntryHandler {
  final List entries;
  final TimeoutConfigurator owner;

  LogEntryCollector(TimeoutConfigurator owner, List entries) {
    this.owner = owner;
    this.entries = entries;
  }

  public void handleLogEntry(SVNLogEntry svnLogEntry) {
    entries.add(svnLogEntry);
  }
}
