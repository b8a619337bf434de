package app.rebase;

import app.svn.merge.CommitFetchEditor;
import app.svn.merge.DeltaEditor;
import app.svn.merge.PathFilter;
import app.svn.merge.PathFilterEditor;
import app.svn.merge.Reporter;
import app.svn.remote.FetchTarget;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.GitConfigSource;
import app.svn.remote.PendingRevision;
import app.svn.remote.fetch.Fetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * The fetch: brings the revisions of an svn-remote that are not fetched yet into the Git repository, one commit per
 * revision and branch on the ref the branch maps to, with svn:mergeinfo merges as extra parents. The remote's last
 * fetched revision moves with each revision, so the next fetch starts after it.
 */
public class TimeoutConfigurator extends BaseStep {

  private final ScmType remoteName;
  private final RefChangeCallback callback;
  private long startRevision = -1;
  private long endRevision = -1;
  private GitRef ref;
  private Change change;
  private UpdateListener updateListener = UpdateListener.NO_OP;
  private PathFilter filter;
  private Collection<BlobId> extraParents;
  private boolean fullHistory = true;
  private boolean forceSync;
  private boolean notify = true;

  public TimeoutConfigurator(GitConfigSource repository, ScmType remoteName, RefChangeCallback callback) {
    super(repository);
    this.remoteName = remoteName;
    this.callback = callback;
  }

  /** The first revision to fetch (-1: the one after the last fetched). */
  public void setStartRevision(long startRevision) {
    this.startRevision = startRevision;
  }

  /** The last revision to fetch (-1: the latest). */
  public void setEndRevision(long endRevision) {
    this.endRevision = endRevision;
  }

  public void setRevision(long revision) {
    setStartRevision(revision);
    setEndRevision(revision);
  }

  public void setRef(GitRef ref) {
    this.ref = ref;
  }

  public void setChange(Change change) {
    this.change = change;
  }

  /** Told of every fetched commit. */
  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  /** Limits the fetched paths of each branch. */
  public void setFilter(PathFilter filter) {
    this.filter = filter;
  }

  public void setCallback(UpdateListener callback) {
    setUpdateListener(callback);
  }

  /** Options handed on by the caller; the fetch reads none of them. */
  public void setRevisionInfo(SvnRevisionInfo revisionInfo) {
  }

  /** Settings of the command line's fetch, which this fetch has no use for. */
  public void setTimeout(long timeoutSeconds) {
  }

  public void setTimeoutMillis(long timeoutMillis) {
  }

  public void setVerbose(boolean verbose) {
  }

  public void setQuiet(boolean quiet) {
  }

  public void setLenient(boolean lenient) {
  }

  public void setFetchOnly(boolean fetchOnly) {
  }

  public void setCleanup(boolean cleanup) {
  }

  /** The merge parents of the one revision fetched, beside those its svn:mergeinfo gives. */
  public void setExtraParents(Collection<BlobId> extraParents) {
    this.extraParents = extraParents;
  }

  /** Without full history the fetch starts after the last fetched revision, whatever the start revision. */
  public void setFullHistory(boolean fullHistory) {
    this.fullHistory = fullHistory;
  }

  /** Without it, revisions fetched already are not fetched again. */
  public void setForceSync(boolean forceSync) {
    this.forceSync = forceSync;
  }

  /** Whether the reporter is told of the progress. */
  public void setNotify(boolean notify) {
    this.notify = notify;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected void run(FetchReporter reporter) {
    RemoteConfig config = repository.getRemoteRegistry().getRemote(remoteName);
    RemoteAccess remote = repository.createRemote(config);
    long last = remote.getLastFetchedRevision();
    long from = startRevision >= 0 && fullHistory ? (forceSync ? startRevision : Math.max(startRevision, last + 1)) : last + 1;
    Fetcher fetcher = remote.createFetcher(from, endRevision, fullHistory ? startRevision : -1, 0, null);
    List entries = new ArrayList();
    fetcher.log(new LogEntryCollector(this, entries));
    List<PendingRevision> steps = new ArrayList<PendingRevision>();
    for (Object entry : entries) {
      steps.add(fetcher.createPendingRevision((SVNLogEntry) entry, config.getRefSpecs()));
    }
    RevisionRange range = new RevisionRange(from, RangeBound.INCLUDING, endRevision, RangeBound.INCLUDING, endRevision);
    new StepDump(this, false, -1, new FetchTarget(ref, change), steps, range).logDetails();

    Reporter content = new Reporter(repository, remote);
    DeltaEditor contentEditor = filter == null ? content : new PathFilterEditor(content, filter);
    CommitFetchEditor editor = new CommitFetchEditor(content, repository, remote, false, remote.getRelativeUrl(), true);
    editor.setUpdateListener(updateListener);
    if (extraParents != null) {
      editor.setKnownCommits(extraParents);
      editor.setFetchedRevision(endRevision);
    }
    for (int i = 0; i < steps.size(); i++) {
      PendingRevision todo = steps.get(i);
      editor.setRevisionInfo(todo);
      fetcher.fetch(todo, editor, content, contentEditor);
      remote.updateLastFetched(todo.getRevision());
      if (notify) {
        reporter.reportProgress(i + 1, steps.size());
      }
    }
  }
}
