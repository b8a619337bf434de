package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.svn.remote.BranchState;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;
import app.svn.remote.PendingRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps, per branch and revision, the branch's previous commit (pendingBlob), the commits it comes from
 * (pendingCommits: the copy source of a new branch) and the commits merged into it (mergedBlobs).
 */
public class BaseMergeEditor extends BaseFetchEditor implements PathStore {

  protected final Reporter reporter;
  protected final GitConfigSource session;
  protected final RemoteAccess remote;
  protected PendingRevision todo;
  protected BlobId pendingBlob;
  protected List pendingCommits = new ArrayList();
  protected Collection<BlobId> mergedBlobs = new ArrayList<BlobId>();

  public BaseMergeEditor(Reporter reporter, GitConfigSource session, RemoteAccess remote) {
    this.reporter = reporter;
    this.session = session;
    this.remote = remote;
  }

  public void setRevisionInfo(PendingRevision todo) {
    this.todo = todo;
  }

  protected void reset() {
    mergedBlobs.clear();
  }

  protected BlobId getBlob() {
    return pendingBlob;
  }

  /** The commit of the copy source when the branch is added by a copy of a fetched branch. */
  protected List findCommits(PendingRevision todo, Change dir) {
    List<BlobId> commits = new ArrayList<BlobId>();
    BranchState state = todo.getStates().find(dir.getName());
    if (state != null && state.isAdded() && state.getCopyFrom() != null) {
      Change source = remote.getRemote().getRefSpecs().findChange(state.getCopyFrom());
      BlobId commit = source == null ? null : remote.getRevisionIndex(source.getBranch()).findLastCommit(state.getCopyRevision(), 0);
      if (commit != null) {
        commits.add(commit);
      }
    }
    return commits;
  }

  /** The branch's current commit. */
  protected BlobId findBlob(Change dir) {
    return session.resolveBlob(dir.getBranch());
  }

  public BlobId startBlob() {
    return pendingBlob;
  }

  public BlobId endBlob() {
    return pendingBlob;
  }

  public List pathCommits() {
    List commits = new ArrayList(pendingCommits);
    commits.addAll(mergedBlobs);
    return commits;
  }
}
