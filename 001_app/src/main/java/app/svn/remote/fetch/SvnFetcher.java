/*
 * Reads an svn-remote's history through a single Subversion session and turns each log entry into
 * a PendingRevision keyed by branch, using the layout to map changed paths to branches. The caller
 * then passes that revision to fetch, which replays each branch's edits into the content editor
 * through the reporter and reports branch opens, adds, deletes and svn:mergeinfo changes to the
 * other editor. Paths are converted to remote-relative form first, so everything outside
 * relativeUrl is ignored. All network calls go through the session, which is opened lazily, and
 * every SVNException is rethrown wrapped in AppException.
 */
package app.svn.remote.fetch;

import app.errors.AppException;
import app.rebase.Change;
import app.rebase.LogRange;
import app.rebase.RemoteUrl;
import app.svn.merge.DeltaEditor;
import app.svn.merge.Reporter;
import app.svn.remote.BranchState;
import app.svn.remote.EditEntry;
import app.svn.remote.BranchLayout;
import app.svn.remote.PendingRevision;
import app.svn.remote.UrlMapper;
import app.svn.remote.log.LogFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Fetches an svn-remote through one Subversion session at the remote URL: the log with changed paths gives each
 * revision's branches, the files are read at the revision.
 */
public class SvnFetcher implements Fetcher {

  private final UrlMapper repositoryProvider;
  private final long fromRevision;
  private final long toRevision;
  private final LogRange parentFilter;
  private final String uuid;
  private final String relativeUrl;
  private final long startRevision;
  private final long maxRevisions;
  private final LogFilter filter;
  /**
   * Opened on first use by session() and reused for the log, info and getDir calls that follow.
   */
  private SVNRepository svn;

  /**
   * Revisions from fromRevision (not below startRevision) to toRevision (-1: the latest), at most maxRevisions of
   * them (0: all), those the filter accepts (null: all). parentFilter is the remote URL at its last fetched revision;
   * relativeUrl is the remote's path in its repository.
   */
  public SvnFetcher(UrlMapper repositoryProvider, long fromRevision, long toRevision, LogRange parentFilter, RemoteUrl baseUrl,
      String uuid, String relativeUrl, long startRevision, long maxRevisions, LogFilter filter) {
    this.repositoryProvider = repositoryProvider;
    this.fromRevision = fromRevision;
    this.toRevision = toRevision;
    this.parentFilter = parentFilter;
    this.uuid = uuid;
    this.relativeUrl = relativeUrl == null ? "" : relativeUrl;
    this.startRevision = startRevision;
    this.maxRevisions = maxRevisions;
    this.filter = filter;
  }

  private SVNRepository session() {
    if (svn == null) {
      // The session is rooted at the remote's URL, so the paths given to info and getDir are
      // relative to the remote.
      svn = repositoryProvider.open(parentFilter.getUrl(), false);
    }
    return svn;
  }

  public void log(final ISVNLogEntryHandler handler) {
    try {
      // Revision 0 is never asked for, and nothing below startRevision is read: with fromRevision
      // 0 and startRevision 120, the log begins at 120.
      long from = Math.max(1, Math.max(fromRevision, startRevision));
      long to = toRevision < 0 ? session().getLatestRevision() : toRevision;
      // This happens when everything up to the latest revision has already been fetched, and then
      // the handler is never called.
      if (from > to) {
        return;
      }
      // Logs the session root with changed paths discovered, strictNode off and maxRevisions as
      // the limit. The filter runs before the caller's handler sees an entry.
      session().log(new String[] {""}, from, to, true, false, maxRevisions, new ISVNLogEntryHandler() {
        public void handleLogEntry(SVNLogEntry entry) throws SVNException {
          if (filter == null || filter.accept(entry)) {
            handler.handleLogEntry(entry);
          }
        }
      });
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
  }

  /** The path relative to the remote of a repository path, or null when it lies outside the remote. */
  private String toRemotePath(String path) {
    // With relativeUrl "proj", "/proj/trunk/a.c" gives "trunk/a.c", "/proj" gives "", and
    // "/project/x" gives null. With an empty relativeUrl, "/x" gives "x".
    String root = relativeUrl.isEmpty() ? "" : "/" + relativeUrl;
    if (path == null || !(path.equals(root) || path.startsWith(root + "/"))) {
      return null;
    }
    return path.length() == root.length() ? "" : path.substring(root.length() + 1);
  }

  public PendingRevision createPendingRevision(SVNLogEntry entry, BranchLayout layout) {
    // When a revision has no author, "(no author)" is used. The email is formed from the author
    // name and the repository uuid, and the date is kept in UTC.
    String author = entry.getAuthor() == null ? "(no author)" : entry.getAuthor();
    PersonIdent ident = new PersonIdent(author, author + "@" + uuid, entry.getDate(), TimeZone.getTimeZone("UTC"));
    PendingRevision todo = new PendingRevision(entry.getRevision(), ident, entry.getMessage() == null ? "" : entry.getMessage(), parentFilter.getUrl());
    // Copying into a TreeMap sorts the changed paths, so a branch root is handled before the paths
    // below it.
    for (SVNLogEntryPath changed : new TreeMap<String, SVNLogEntryPath>(entry.getChangedPaths()).values()) {
      String path = toRemotePath(changed.getPath());
      Change branch = path == null ? null : layout.findChange(path);
      if (branch == null) {
        continue;
      }
      BranchState state = todo.getStates().get(branch);
      // The path inside the branch: with branch "branches/b" and path "branches/b/src/x", inner is
      // "src/x". The branch root itself gives "", and a branch named "" keeps the whole path.
      String inner = path.equals(branch.getName()) ? "" : branch.getName().isEmpty() ? path : path.substring(branch.getName().length() + 1);
      String copyFrom = toRemotePath(changed.getCopyPath());
      char action = changed.getType();
      if (!inner.isEmpty()) {
        // A deleted node no longer exists at this revision, so it is not queried and counts as a
        // non-file.
        boolean file = action != 'D' && isFile(path, entry.getRevision());
        state.getEntries().add(new EditEntry(inner, entry.getRevision(), copyFrom, changed.getCopyRevision(), action, file));
      } else if (action == 'A' || action == 'R') {
        state.setAdded(copyFrom, changed.getCopyRevision());
      } else if (action == 'D') {
        state.setDeleted();
      } else {
        // Any other action on the branch root, typically 'M', can only change its properties, so
        // mergeinfo is checked in fetch.
        state.setPropertiesChanged();
      }
    }
    return todo;
  }

  public void fetch(PendingRevision todo, DeltaEditor editor, Reporter reporter, DeltaEditor content) {
    long revision = todo.getRevision();
    for (BranchState state : todo.getStates().getAll()) {
      Change branch = state.getBranch();
      // When a branch is deleted and not added again in the same revision, the editor only closes
      // it and no content is sent.
      if (state.isDeleted() && !state.isAdded()) {
        editor.closeDirEntry(branch);
        continue;
      }
      content.targetRevision(revision);
      List<EditEntry> entries = new ArrayList<EditEntry>();
      if (state.isAdded()) {
        content.enterDir(branch, state.getCopyFrom(), state.getCopyRevision());
        editor.enterDir(branch, state.getCopyFrom(), state.getCopyRevision());
        // A new or copied branch arrives as an 'A' entry for every file under its root at this
        // revision.
        listFiles(branch, "", revision, entries);
      } else {
        content.openDirEntry(branch, revision);
        editor.openDirEntry(branch, revision);
        for (EditEntry entry : state.getEntries()) {
          entries.add(entry);
          // A directory copied inside the branch has no logged entries for its files, so they are
          // listed and added after the copy entry.
          if (!entry.isFile() && entry.getCopyFrom() != null && entry.getAction() != 'D') {
            listFiles(branch, entry.getPath(), revision, entries);
          }
        }
      }
      reporter.replay(entries, content, revision);
      if (state.isPropertiesChanged()) {
        String mergeInfo = getMergeInfo(branch, revision);
        // Mergeinfo is sent only when it differs from the previous revision. A branch that did not
        // exist then gets null there, so its first mergeinfo is always sent.
        if (mergeInfo != null && !mergeInfo.equals(getMergeInfo(branch, revision - 1))) {
          editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(mergeInfo));
        }
      }
      editor.finishEdit();
    }
  }

  private static String join(Change branch, String path) {
    // With branch "trunk", "" gives "trunk" and "src" gives "trunk/src". With branch "", the path
    // is returned unchanged.
    return branch.getName().isEmpty() ? path : path.isEmpty() ? branch.getName() : branch.getName() + "/" + path;
  }

  private boolean isFile(String path, long revision) {
    try {
      SVNDirEntry entry = session().info(path, revision);
      return entry != null && entry.getKind() == SVNNodeKind.FILE;
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
  }

  /** Adds every file under the branch's path at the revision. */
  private void listFiles(Change branch, String path, long revision, List<EditEntry> entries) {
    // Lists one level without entries' properties, then recurses into each directory, so the list
    // holds only non-directory nodes with branch-relative paths.
    List<SVNDirEntry> children = new ArrayList<SVNDirEntry>();
    try {
      session().getDir(join(branch, path), revision, false, children);
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
    for (SVNDirEntry child : children) {
      String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
      if (child.getKind() == SVNNodeKind.DIR) {
        listFiles(branch, childPath, revision, entries);
      } else {
        entries.add(new EditEntry(childPath, revision, 'A', true));
      }
    }
  }

  private String getMergeInfo(Change branch, long revision) {
    SVNProperties properties = new SVNProperties();
    try {
      // A branch that is absent at this revision has no mergeinfo. Checking first keeps getDir
      // from being called on a missing path.
      if (session().info(branch.getName(), revision) == null) {
        return null;
      }
      // Only the directory's properties are wanted, so the entry collection is null.
      session().getDir(branch.getName(), revision, properties, null);
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
    return properties.getStringValue("svn:mergeinfo");
  }
}
