package app.rebase;

import app.svn.merge.CommitFetchEditor;
import app.svn.merge.Reporter;
import app.svn.remote.GitConfigSource;
import app.svn.remote.MetaStore;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RevisionRef;
import app.svn.remote.BranchLayout;
import app.svn.remote.PendingRevision;
import app.svn.remote.fetch.Fetcher;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * The detached checkout: one commit with the whole tree of a branch at a revision (-1: the latest), with no history
 * before it, on the branch's ref, and HEAD detached at it (with the working tree, through the callback). The remote is
 * kept as the backup remote of the detached fetch, and the commit as its head.
 */
public class CheckoutRunner extends BaseStep {

  private final ScmType remoteName;
  private final Change node;
  private final long pegRevision;
  private final RefChangeCallback callback;
  private UpdateListener updateListener = UpdateListener.NO_OP;

  public CheckoutRunner(GitConfigSource repository, ScmType remoteName, Change node, long pegRevision,
      RefChangeCallback callback) {
    super(repository);
    this.remoteName = remoteName;
    this.node = node;
    this.pegRevision = pegRevision;
    this.callback = callback;
  }

  /** Told of the commit made. */
  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  /** Options handed on by the caller; the checkout reads none of them. */
  public void setRevisionInfo(SvnRevisionInfo revisionInfo) {
  }

  @Override
  protected void prepare() {
  }

  @Override
  @SneakyThrows
  protected void run(FetchReporter reporter) {
    RemoteConfig config = repository.getRemoteRegistry().getRemote(remoteName);
    MetaStore meta = repository.getMetaStore();
    config.save(repository, meta, DetachedFetchEditor.BACKUP_REMOTE);
    meta.save();
    RemoteAccess remote = repository.createRemote(config);
    long peg = pegRevision == -1 ? remote.getHeadRevision() : pegRevision;
    final List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
    // The branch's last change at or before the peg: the revision that the fetched history has a commit of.
    String relative = remote.getRelativeUrl();
    String path = relative.isEmpty() ? node.getPath() : relative + "/" + node.getPath();
    remote.openRepositoryForUrl(remote.getRootUrl(), false).log(new String[] {path}, peg, 0, true, false, 1,
        new ISVNLogEntryHandler() {
          public void handleLogEntry(SVNLogEntry entry) {
            entries.add(entry);
          }
        });
    long revision = entries.get(0).getRevision();
    Fetcher fetcher = remote.createFetcher(revision, revision, revision, 0, null);
    PendingRevision todo = fetcher.createPendingRevision(entries.get(0), new BranchLayout(node, null, null));
    todo.getStates().get(node).setAdded(null, -1);
    Reporter content = new Reporter(repository, remote);
    CommitFetchEditor editor = new CommitFetchEditor(content, repository, remote, false, remote.getRelativeUrl(), true);
    editor.setUpdateListener(updateListener);
    editor.setRevisionInfo(todo);
    fetcher.fetch(todo, editor, content, content);
    remote.updateLastFetched(revision);
    // The fetch may have reopened the repository, and with it the meta store. The join looks for the
    // revision checked out, also when it was asked for as the latest or the branch did not change in it.
    meta = repository.getMetaStore();
    meta.saveDetached(meta.getTarget(), node, revision);
    BlobId commit = repository.resolveBlob(node.getBranch());
    meta.setHeadCommit(commit);
    meta.save();
    if (callback != null) {
      callback.onRefChange(repository, new RevisionRef(commit), true);
    }
    RefUpdater.updateRef(repository, GitRef.HEAD, commit, true);
  }
}
