/*
 * Forwards every node edit of a DeltaEditor to a wrapped ISVNEditor in the same order and with the
 * same arguments. This lets code that drives a DeltaEditor write a commit to Subversion. The four
 * branch-level methods have no counterpart in ISVNEditor and do nothing. Checked SVNExceptions
 * reach the caller unwrapped.
 */
package app.svn.merge;

import app.rebase.Change;

import java.io.OutputStream;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * A Subversion commit editor seen as a DeltaEditor. The branch events of a fetch have no part in a commit; the
 * server's errors pass through unchanged.
 */
public class EditorAdapter implements DeltaEditor {

  /**
   * The commit editor that receives every forwarded edit; the adapter holds no other state.
   */
  private final ISVNEditor editor;

  public EditorAdapter(ISVNEditor editor) {
    this.editor = editor;
  }

  /**
   * Branch events only matter to fetch editors and are dropped here, so a commit never sees them.
   */
  public void enterDir(Change dir, String path, long rev) {
  }

  public void openDirEntry(Change dir, long rev) {
  }

  public void closeDirEntry(Change dir) {
  }

  public void finishEdit() {
  }

  @SneakyThrows
  public void targetRevision(long revision) {
    editor.targetRevision(revision);
  }

  @SneakyThrows
  public void openRoot(long revision) {
    editor.openRoot(revision);
  }

  @SneakyThrows
  public void deleteEntry(String path, long revision) {
    editor.deleteEntry(path, revision);
  }

  @SneakyThrows
  public void absentDir(String path) {
    editor.absentDir(path);
  }

  @SneakyThrows
  public void absentFile(String path) {
    editor.absentFile(path);
  }

  @SneakyThrows
  public void addDir(String path, String copyFrom, long copyRevision) {
    editor.addDir(path, copyFrom, copyRevision);
  }

  @SneakyThrows
  public void openDir(String path, long revision) {
    editor.openDir(path, revision);
  }

  @SneakyThrows
  public void changeDirProperty(String name, SVNPropertyValue value) {
    editor.changeDirProperty(name, value);
  }

  @SneakyThrows
  public void closeDir() {
    editor.closeDir();
  }

  @SneakyThrows
  public void addFile(String path, String copyFrom, long copyRevision) {
    editor.addFile(path, copyFrom, copyRevision);
  }

  @SneakyThrows
  public void openFile(String path, long revision) {
    editor.openFile(path, revision);
  }

  @SneakyThrows
  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    editor.changeFileProperty(path, name, value);
  }

  @SneakyThrows
  public void closeFile(String path, String checksum) {
    editor.closeFile(path, checksum);
  }

  /**
   * Unlike the other methods, this one declares SVNException, so a failed commit surfaces as a
   * checked exception at the call site.
   */
  public SVNCommitInfo closeEdit() throws SVNException {
    return editor.closeEdit();
  }

  /**
   * Forwarding the abort lets the commit editor drop the transaction when an edit fails midway.
   */
  @SneakyThrows
  public void abortEdit() {
    editor.abortEdit();
  }

  @SneakyThrows
  public void applyTextDelta(String path, String baseChecksum) {
    editor.applyTextDelta(path, baseChecksum);
  }

  /**
   * Returns the stream that the commit editor provides, so the caller writes the delta data
   * directly to it.
   */
  @SneakyThrows
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    return editor.textDeltaChunk(path, diffWindow);
  }

  @SneakyThrows
  public void textDeltaEnd(String path) {
    editor.textDeltaEnd(path);
  }
}
