package org.tmatesoft.translator.sync;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.translator.logging.ErrorLogger;

/**
 * Logs each Subversion log entry it is told of: revision, author, date, message and the paths it
 * changes.
 */
class LogEntryDumper implements ISVNLogEntryHandler {

    public void handleLogEntry(SVNLogEntry entry) {
        ErrorLogger log = ErrorLogger.getInstance();
        log.info("r%s | %s | %s", entry.getRevision(), entry.getAuthor(), entry.getDate());
        log.info("%s", entry.getMessage());
        for (SVNLogEntryPath path : entry.getChangedPaths().values()) {
            log.info("\t%s %s%s", path.getType(), path.getPath(), path.getCopyPath() == null ? "" : " (from " + path.getCopyPath() + ":" + path.getCopyRevision() + ")");
        }
    }
}
