package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.svn.remote.PendingRevision;

import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Works out the parents of the commit a branch gets in a revision.
 */
public interface PathStore {

  void setRevisionInfo(PendingRevision todo);

  void enterDir(Change dir, String path, long rev);

  void openDirEntry(Change dir, long rev);

  void changeDirProperty(String name, SVNPropertyValue value);

  void finishEdit();

  /** The branch's commit before this revision, or null for a new branch. */
  BlobId startBlob();

  BlobId endBlob();

  /** The other parents: the copy source of a new branch, the merged commits. */
  List pathCommits();
}
