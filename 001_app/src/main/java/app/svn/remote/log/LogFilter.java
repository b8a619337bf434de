package app.svn.remote.log;

import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Chooses the revisions a fetch takes.
 */
public interface LogFilter {

  boolean accept(SVNLogEntry entry);
}
