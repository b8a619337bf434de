package app.svn.remote;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * Describes the from-state of a diff as one path at one revision; an empty start makes every
 * property of the target count as a change.
 */
class Reporter implements ISVNReporterBaton {

  private String path;
  private long revision;
  private boolean startEmpty;
  private SVNDepth depth = SVNDepth.INFINITY;

  void setPath(String path, long revision) {
    setPath(path, revision, false, SVNDepth.INFINITY);
  }

  void setPath(String path, long revision, boolean startEmpty, SVNDepth depth) {
    this.path = path;
    this.revision = revision;
    this.startEmpty = startEmpty;
    this.depth = depth;
  }

  public void report(ISVNReporter reporter) throws SVNException {
    reporter.setPath(path, null, revision, depth, startEmpty);
    reporter.finishReport();
  }
}
