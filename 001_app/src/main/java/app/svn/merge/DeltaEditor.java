package app.svn.merge;

import app.rebase.Change;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * The edits of one revision, branch by branch: enterDir (a branch added, maybe copied from path@rev), openDirEntry (a
 * branch changed) or closeDirEntry (a branch deleted), the node edits inside it, then finishEdit.
 */
public interface DeltaEditor {

  void enterDir(Change dir, String path, long rev);

  void openDirEntry(Change dir, long rev);

  void closeDirEntry(Change dir);

  void finishEdit();

  void targetRevision(long revision);

  void openRoot(long revision);

  void deleteEntry(String path, long revision);

  void absentDir(String path);

  void absentFile(String path);

  void addDir(String path, String copyFrom, long copyRevision);

  void openDir(String path, long revision);

  void changeDirProperty(String name, SVNPropertyValue value);

  void closeDir();

  void addFile(String path, String copyFrom, long copyRevision);

  void openFile(String path, long revision);

  void changeFileProperty(String path, String name, SVNPropertyValue value);

  void closeFile(String path, String checksum);

  SVNCommitInfo closeEdit() throws SVNException, IOException;

  void abortEdit();

  void applyTextDelta(String path, String baseChecksum);

  OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow);

  void textDeltaEnd(String path);
}
