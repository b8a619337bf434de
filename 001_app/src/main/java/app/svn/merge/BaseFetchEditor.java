/*
 * Implements every DeltaEditor method as a no-op, so that a subclass overrides only the edits it
 * reacts to and inherits the rest.
 */
package app.svn.merge;

import app.rebase.Change;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * A DeltaEditor that ignores every edit; subclasses take the ones they need.
 */
public class BaseFetchEditor implements DeltaEditor {

  /**
   * The branch events (enterDir, openDirEntry, closeDirEntry, finishEdit) are ignored here like
   * the node edits; subclasses that track branches must override them.
   */
  public void enterDir(Change dir, String path, long rev) {
  }

  public void openDirEntry(Change dir, long rev) {
  }

  public void closeDirEntry(Change dir) {
  }

  public void finishEdit() {
  }

  public void targetRevision(long revision) {
  }

  public void openRoot(long revision) {
  }

  public void deleteEntry(String path, long revision) {
  }

  public void absentDir(String path) {
  }

  public void absentFile(String path) {
  }

  public void addDir(String path, String copyFrom, long copyRevision) {
  }

  public void openDir(String path, long revision) {
  }

  public void changeDirProperty(String name, SVNPropertyValue value) {
  }

  public void closeDir() {
  }

  public void addFile(String path, String copyFrom, long copyRevision) {
  }

  public void openFile(String path, long revision) {
  }

  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
  }

  public void closeFile(String path, String checksum) {
  }

  /**
   * Returns no commit info, so a caller of this default receives null.
   */
  public SVNCommitInfo closeEdit() {
    return null;
  }

  public void abortEdit() {
  }

  public void applyTextDelta(String path, String baseChecksum) {
  }

  /**
   * Returns null instead of a stream, so a caller that writes delta data must not rely on this
   * default.
   */
  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    return null;
  }

  public void textDeltaEnd(String path) {
  }
}
