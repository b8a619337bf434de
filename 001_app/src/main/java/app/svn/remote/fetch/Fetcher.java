package app.svn.remote.fetch;

import app.svn.merge.DeltaEditor;
import app.svn.merge.Reporter;
import app.svn.remote.BranchLayout;
import app.svn.remote.PendingRevision;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Reads the revisions of an svn-remote and sends each one's edits, branch by branch, to an editor.
 */
public interface Fetcher {

  /** Hands the revisions to fetch, oldest first, to the handler. */
  void log(ISVNLogEntryHandler handler);

  /** The revision with the branches (of the layout) it adds, deletes or changes. */
  PendingRevision createPendingRevision(SVNLogEntry entry, BranchLayout layout);

  /**
   * Drives the branches of the revision: the editor gets enterDir, openDirEntry or closeDirEntry, svn:mergeinfo changes
   * and finishEdit; the content editor gets the node edits, which the reporter turns into the branch's tree.
   */
  void fetch(PendingRevision todo, DeltaEditor editor, Reporter reporter, DeltaEditor content);
}
