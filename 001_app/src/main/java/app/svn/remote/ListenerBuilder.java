package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.Change;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Builds the listener that records a merge commit's merged parents as the branch's svn:mergeinfo.
 */
public class ListenerBuilder {

  private final GitConfigSource repository;
  private final RemoteAccess remote;
  private final Change branch;
  private final BlobId commit;
  private boolean skipEmpty;

  public ListenerBuilder(GitConfigSource repository, RemoteAccess remote, Change branch, BlobId commit) {
    this.repository = repository;
    this.remote = remote;
    this.branch = branch;
    this.commit = commit;
  }

  public void setSkipEmpty(boolean skipEmpty) {
    this.skipEmpty = skipEmpty;
  }

  /** Null when skipEmpty is set and the commit merges nothing that stands for a revision. */
  public CommitListener build() {
    RevCommit merge = repository.parseCommit(commit);
    List<BlobId> merged = new ArrayList<BlobId>();
    for (int i = 1; i < merge.getParentCount(); i++) {
      merged.add(BlobId.of(merge.getParent(i)));
    }
    final String mergeInfo = String.valueOf(repository.summarizeCommits(merged));
    if (mergeInfo.equals("null") && skipEmpty) {
      return null;
    }
    return new CommitListener() {
      public void onEditorReady(app.svn.merge.DeltaEditor editor) {
        editor.changeDirProperty("svn:mergeinfo", mergeInfo.equals("null") ? null : SVNPropertyValue.create(mergeInfo));
      }
    };
  }
}
