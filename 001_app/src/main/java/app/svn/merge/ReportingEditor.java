/*
 * Passes each edit on unchanged and writes a debug line for deletions, additions and opened files.
 * It accepts every path, so the filtering base class drops nothing. Each line starts with D, A or
 * M, and an addition with a copy source also shows the source and its revision.
 */
package app.svn.merge;

import app.svn.remote.Logger;

/**
 * Passes a commit's edits on and logs each changed path.
 */
public class ReportingEditor extends EditorFilter {

  private final Logger logger;

  public ReportingEditor(DeltaEditor delegate, Logger logger) {
    super(delegate);
    this.logger = logger;
  }

  @Override
  protected boolean acceptPath(String path, boolean file) {
    return true;
  }

  @Override
  public void deleteEntry(String path, long revision) {
    logger.debug("D " + path);
    super.deleteEntry(path, revision);
  }

  @Override
  public void addDir(String path, String copyFrom, long copyRevision) {
    logger.debug("A " + path + (copyFrom == null ? "" : " (from " + copyFrom + "@" + copyRevision + ")"));
    super.addDir(path, copyFrom, copyRevision);
  }

  @Override
  public void addFile(String path, String copyFrom, long copyRevision) {
    logger.debug("A " + path + (copyFrom == null ? "" : " (from " + copyFrom + "@" + copyRevision + ")"));
    super.addFile(path, copyFrom, copyRevision);
  }

  @Override
  public void openFile(String path, long revision) {
    logger.debug("M " + path);
    super.openFile(path, revision);
  }
}
