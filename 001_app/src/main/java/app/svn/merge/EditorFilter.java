/*
 * Wraps a DeltaEditor and forwards only the edits whose paths a subclass accepts. When a root,
 * directory, branch or file open or add is rejected, or arrives while the path filter is already
 * active, the filter is entered. While it is active, nested opens enter it again, property and
 * text delta calls are dropped, and the matching close calls exit the filter instead of being
 * forwarded. This depth tracking lets a whole rejected subtree be skipped without knowing its
 * contents. Subclasses supply only acceptPath.
 */
package app.svn.merge;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.rebase.Change;

public abstract class EditorFilter implements DeltaEditor {
  private final DeltaEditor delegate;
  private PathFilter pathFilter;

  public EditorFilter(DeltaEditor delegate) {
    this.delegate = delegate;
    // The directory filter is the default until setPathFilter replaces it.
    this.pathFilter = PathFilter.dirFilter;
  }

  public void setPathFilter(PathFilter filter) {
    pathFilter = filter;
  }

  protected abstract boolean acceptPath(String path, boolean file);

  public void enterDir(Change dir, String path, long rev) {
    // An active filter enters again even for an accepted name, so nothing nested inside a rejected
    // node gets through.
    if (!pathFilter.isActive() && acceptPath(dir.getName(), false)) {
      delegate.enterDir(dir, path, rev);
    } else {
      pathFilter.enter();
    }
  }

  public void openDirEntry(Change dir, long rev) {
    if (!pathFilter.isActive() && acceptPath(dir.getName(), false)) {
      delegate.openDirEntry(dir, rev);
    } else {
      pathFilter.enter();
    }
  }

  public void finishEdit() {
    // Leaves one filter level if one is open, but the finish call is always forwarded.
    if (pathFilter.isActive()) {
      pathFilter.exit();
    }
    delegate.finishEdit();
  }

  public void closeDirEntry(Change dir) {
    if (pathFilter.isActive()) {
      pathFilter.exit();
    } else if (acceptPath(dir.getName(), false)) {
      delegate.closeDirEntry(dir);
    }
  }

  public void targetRevision(long revision) {
    delegate.targetRevision(revision);
  }

  public void openRoot(long revision) {
    if (!pathFilter.isActive() && acceptPath("", false)) {
      delegate.openRoot(revision);
    } else {
      pathFilter.enter();
    }
  }

  public void deleteEntry(String path, long revision) {
    // A delete has no matching close call, so a rejected delete is simply dropped and does not
    // enter the filter.
    if (!pathFilter.isActive() && acceptPath(path, false)) {
      delegate.deleteEntry(path, revision);
    }
  }

  /**
   * Absent entries are forwarded whatever the filter state.
   */
  public void absentDir(String path) {
    delegate.absentDir(path);
  }

  public void absentFile(String path) {
    delegate.absentFile(path);
  }

  public void addDir(String path, String copyFrom, long copyRevision) {
    if (!pathFilter.isActive() && acceptPath(path, false)) {
      delegate.addDir(path, copyFrom, copyRevision);
    } else {
      pathFilter.enter();
    }
  }

  public void openDir(String path, long revision) {
    if (!pathFilter.isActive() && acceptPath(path, false)) {
      delegate.openDir(path, revision);
    } else {
      pathFilter.enter();
    }
  }

  public void changeDirProperty(String name, SVNPropertyValue value) {
    if (pathFilter.isActive()) {
      return;
    }
    delegate.changeDirProperty(name, value);
  }

  public void closeDir() {
    if (pathFilter.isActive()) {
      pathFilter.exit();
    } else {
      delegate.closeDir();
    }
  }

  public void addFile(String path, String copyFrom, long copyRevision) {
    if (!pathFilter.isActive() && acceptPath(path, true)) {
      delegate.addFile(path, copyFrom, copyRevision);
    } else {
      pathFilter.enter();
    }
  }

  public void openFile(String path, long revision) {
    if (!pathFilter.isActive() && acceptPath(path, true)) {
      delegate.openFile(path, revision);
    } else {
      pathFilter.enter();
    }
  }

  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    if (pathFilter.isActive()) {
      return;
    }
    delegate.changeFileProperty(path, name, value);
  }

  public void closeFile(String path, String checksum) {
    if (pathFilter.isActive()) {
      pathFilter.exit();
    } else {
      delegate.closeFile(path, checksum);
    }
  }

  public SVNCommitInfo closeEdit() throws SVNException, IOException {
    if (pathFilter.isActive()) {
      pathFilter.exit();
      // When the root was filtered out there is no commit result, so null is returned.
      return null;
    }
    return delegate.closeEdit();
  }

  public void abortEdit() {
    delegate.abortEdit();
  }

  public void applyTextDelta(String path, String baseChecksum) {
    if (pathFilter.isActive()) {
      return;
    }
    delegate.applyTextDelta(path, baseChecksum);
  }

  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    if (pathFilter.isActive()) {
      // Callers receive a null stream for filtered content and must not write to it.
      return null;
    }
    return delegate.textDeltaChunk(path, diffWindow);
  }

  public void textDeltaEnd(String path) {
    if (pathFilter.isActive()) {
      return;
    }
    delegate.textDeltaEnd(path);
  }
}
