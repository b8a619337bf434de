package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.Change;
import app.svn.merge.DeltaEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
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

  /**
   * The listener adds the merged parents' revisions to the branch's svn:mergeinfo at the last fetched revision. Null
   * when skipEmpty is set and the commit merges nothing that stands for a revision.
   */
  public CommitListener build() {
    RevCommit merge = repository.parseCommit(commit);
    List<BlobId> merged = new ArrayList<BlobId>();
    for (int i = 1; i < merge.getParentCount(); i++) {
      merged.add(BlobId.of(merge.getParent(i)));
    }
    String summary = String.valueOf(repository.summarizeCommits(merged));
    final MergeInfo mergeInfo = summary.equals("null") ? null : MergeInfo.parse(summary);
    if (mergeInfo == null && skipEmpty) {
      return null;
    }
    return new CommitListener() {
      public void onEditorReady(DeltaEditor editor) throws SVNException {
        SVNProperties properties = new SVNProperties();
        remote.getRepository().getDir(branch.getPath(), remote.getLastFetchedRevision(), properties, null);
        MergeInfo all = MergeInfo.mergeInfos(MergeInfo.parse(properties.getStringValue("svn:mergeinfo")), mergeInfo);
        editor.changeDirProperty("svn:mergeinfo", all == null ? null : SVNPropertyValue.create(all.formatMergeInfo()));
      }
    };
  }
}
