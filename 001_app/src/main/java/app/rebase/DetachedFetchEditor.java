/*
 * Runs a resumable detached fetch as a chain of stages: checkout, fetch and join. The current
 * stage, target, source node and peg revision are saved in the repository's MetaStore after every
 * transition. run either only clears that metadata (detached mode), or calls loadState to check or
 * adopt the stored metadata and then continueFetch, which resumes at the stored stage and falls
 * through the later ones. Fetching goes into a second repository under the git dir's temporary
 * directory, built from a backup remote config and caught up to the main remote before the join
 * stage runs JoinTask. The setters only fill the SvnRevisionInfo, listener and filter handed to
 * the sub-steps, so they must be called before run.
 */
package app.rebase;

import app.errors.AppException;
import app.svn.remote.Logger;
import app.svn.remote.MetaStore;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;
import app.svn.merge.PathFilter;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public class DetachedFetchEditor extends BaseStep {

  /**
   * Name under which the stored target's remote config is registered, and later rebuilt for the
   * working copy.
   */
  public static final String BACKUP_REMOTE = "backup-remote";
  private SvnRevisionInfo revisionInfo;
  private final boolean detached;
  /**
   * True for the two constructors without a target, which can only resume a fetch already recorded
   * in the MetaStore. False means start a new fetch, or resume a stored one that matches exactly.
   */
  private final boolean fresh;
  /**
   * A skipped stage still falls through to the next case, but the saved state stays at the last
   * completed stage, so a later run can pick it up.
   */
  private final boolean skipFetch;
  private final boolean skipJoin;
  private final RefChangeCallback sink;

  private ScmType target;
  private Change sourceNode;
  private long pegRevision;
  private FetchState state;
  private UpdateListener updateListener;
  private PathFilter filter;
  private GitConfigSource workingCopy;

  /**
   * Detached mode: run only clears the stored session.
   */
  public DetachedFetchEditor(GitConfigSource svnGitRepository, boolean detached, RefChangeCallback sink) {
    super(svnGitRepository);
    this.detached = detached;
    this.fresh = true;
    this.skipJoin = false;
    this.skipFetch = false;
    this.sink = sink;
    this.revisionInfo = new SvnRevisionInfo();
  }

  /**
   * Resume mode: target stays null until loadState adopts the stored one.
   */
  public DetachedFetchEditor(final GitConfigSource svnGitRepository, final boolean skipFetch,
                             final boolean skipJoin, RefChangeCallback sink) {
    super(svnGitRepository);
    this.fresh = true;
    this.detached = false;
    this.skipFetch = skipFetch;
    this.skipJoin = skipJoin;
    this.sink = sink;
    this.revisionInfo = new SvnRevisionInfo();
  }

  /**
   * Starts a fetch for scmType at node and pegRevision. loadState rejects it if a different
   * session is already stored.
   */
  public DetachedFetchEditor(GitConfigSource svnGitRepository, ScmType scmType, Change node, long pegRevision, boolean skipFetch, boolean skipJoin, RefChangeCallback sink) {
    super(svnGitRepository);
    this.fresh = false;
    this.detached = false;
    this.target = scmType;
    this.sourceNode = node;
    this.pegRevision = pegRevision;
    this.skipFetch = skipFetch;
    this.skipJoin = skipJoin;
    this.sink = sink;
    this.revisionInfo = new SvnRevisionInfo();
  }

  protected void run(FetchReporter reporter) {
    if (detached)
      finishDetached();
    else {
      loadState();
      continueFetch(reporter);
    }
  }

  protected void prepare() {
  }

  protected void init() {
    setUpdateListener(UpdateListener.NO_OP);
  }

  public void setDryRun(boolean dryRun) {
    revisionInfo.setDryRun(dryRun);
  }

  public void setForce(boolean force) {
    revisionInfo.setForce(force);
  }

  public void setStartRevision(long startRevision) {
    revisionInfo.setStartRevision(startRevision);
  }

  public void setEndRevision(long endRevision) {
    revisionInfo.setEndRevision(endRevision);
  }

  public void setRecursive(boolean recursive) {
    revisionInfo.setRecursive(recursive);
  }

  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  public void setIgnoreExternals(boolean ignoreExternals) {
    revisionInfo.setIgnoreExternals(ignoreExternals);
  }

  public void setStrict(boolean strict) {
    revisionInfo.setStrict(strict);
  }

  public void setQuiet(boolean quiet) {
    revisionInfo.setQuiet(quiet);
  }

  public void setPaths(Collection<String> paths) {
    revisionInfo.setPaths(paths);
  }

  public void setLimit(long limit) {
    revisionInfo.setLimit(limit);
  }

  public void setRef(GitRef ref) {
    revisionInfo.setRef(ref);
  }

  public void setChange(Change change) {
    revisionInfo.setChange(change);
  }

  public void setFilter(PathFilter filter) {
    this.filter = filter;
  }

  public void setRevisionInfo(SvnRevisionInfo revisionInfo) {
    this.revisionInfo = revisionInfo;
  }

  /**
   * The while loop runs once. The switch starts at the loaded state and falls through every later
   * case, so a session stored at DETACHED_FETCH skips the checkout. Metadata is cleared only when
   * FINISHED is reached. With skipJoin the state stays at DETACHED_JOIN, or at DETACHED_FETCH if
   * the fetch was skipped too.
   */
  private void continueFetch(final FetchReporter reporter) {
    // May set FINISHED and clear the metadata up front, in which case the switch does nothing.
    checkFinished();
    while (true) {
      switch (state) {
        case NOT_STARTED: // fall
        case DETACHED_CHECKOUT:
          Logger.checkNotNull(sourceNode);
          startCheckout(sourceNode, pegRevision, reporter);
          state = FetchState.DETACHED_FETCH;
          saveState(state);
          // fall

        case DETACHED_FETCH:
          if (!skipFetch) {
            fetchHead(reporter);
            state = FetchState.DETACHED_JOIN;
            saveState(state);
            // fall
          }

        // Also reached when skipFetch is true, because the unentered if does not stop the
        // fall-through.
        case DETACHED_JOIN:
          if (!skipJoin) {
            join(reporter);
            state = FetchState.FINISHED;
            saveState(state);
            // fall
          }

        case FINISHED:
          break;
      }

      break;
    }

    if (state == FetchState.FINISHED)
      finishSession();
  }

  /**
   * Reads target, so loadState must have run first. A head revision of 0 or less ends the session
   * with nothing fetched.
   */
  private void checkFinished() {
    RemoteConfig remoteConfig = repository.getRemoteRegistry().getRemote(target);
    RemoteAccess remoteAccess = repository.createRemote(remoteConfig);
    long initialHead = remoteAccess.getHeadRevision();
    if (initialHead <= 0) {
      state = FetchState.FINISHED;
      finishSession();
    }
  }

  /**
   * Covers three cases. Resuming (fresh) requires stored metadata. Starting (not fresh) accepts
   * stored metadata only if its node, target and peg equal the requested ones, so a matching
   * request resumes the stored session. With no stored target, the fetch starts from NOT_STARTED
   * and a target is required.
   */
  private void loadState() {
    MetaStore meta = repository.getMetaStore();
    ScmType storedTarget = meta.getTarget();
    boolean hasStoredTarget = storedTarget != null;
    if (fresh && !hasStoredTarget)
      throw new AppException("Cannot continue detached fetch: it is not started");
    if (!fresh) {
      if (hasStoredTarget) {
        Change storedNode = meta.getSourceNode(storedTarget);
        long storedPegRevision = meta.getPegRevision();
        if (!Objects.equals(storedNode, sourceNode) || !Objects.equals(storedTarget, target) || storedPegRevision != pegRevision)
          throw new AppException("Cannot start detached fetch: you should continue or abort the previous one" + (storedNode != null ? " (" + storedNode.getPath() + ", " + (storedPegRevision == -1 ? "HEAD" : "r" + storedPegRevision) : ""));
      }
    }
    if (!hasStoredTarget) {
      state = FetchState.NOT_STARTED;
      Logger.checkNotNull(target);
      return;
    }

    if (target == null)
      target = storedTarget;
    sourceNode = meta.getSourceNode(storedTarget);
    pegRevision = meta.getPegRevision();
    state = meta.getState();
    // Before an interrupted checkout is resumed, the stored target's remote config is added to the
    // main registry under BACKUP_REMOTE and saved.
    if (state == FetchState.DETACHED_CHECKOUT) {
      RemoteConfig backupRemote = new RemoteConfig(repository, storedTarget, meta, BACKUP_REMOTE);
      RemoteConfigs remoteRegistry = repository.getRemoteRegistry();
      remoteRegistry.addRemote(backupRemote);
      remoteRegistry.save(repository, repository.getGitConfig(), meta);
    }

    if (sourceNode == null || state == null)
      throw new AppException("Bad detached fetch state format: abort or repair it manually");

    // Runs only after the stored node and state passed the checks above.
    meta.restore(revisionInfo);
  }

  /**
   * DETACHED_CHECKOUT is saved before any work, so a crash during checkout resumes here. Target,
   * node and peg are saved with it so loadState can check a later request against them.
   */
  private void startCheckout(Change sourceNode, long pegRevision, FetchReporter reporter) {
    state = FetchState.DETACHED_CHECKOUT;
    saveState(state);
    MetaStore meta = repository.getMetaStore();
    meta.saveDetached(target, this.sourceNode, pegRevision);
    meta.attach(revisionInfo);
    meta.save();
    CheckoutRunner cr = new CheckoutRunner(repository, ScmType.SVN, sourceNode, pegRevision, sink);
    cr.setUpdateListener(updateListener);
    cr.setRevisionInfo(revisionInfo);
    cr.execute(reporter);
  }

  /**
   * Creates the working copy's remote only on first use. A FetchEditor fetches from the backup
   * remote's URL and layout, then the working copy is reopened, the second config (built with its
   * last flag true) is registered and saved, and the working copy is reopened again so later
   * lookups see it.
   */
  private void fetchHead(FetchReporter reporter) {
    state = FetchState.DETACHED_FETCH;
    saveState(state);
    ScmType scmType = this.target;
    RemoteConfigs remoteRegistry = getWorkingCopy().getRemoteRegistry();
    RemoteConfig rootConfig = remoteRegistry.findRemote(scmType);
    if (rootConfig == null) {
      RemoteConfig remoteConfig = new RemoteConfig(repository, target, repository.getMetaStore(), BACKUP_REMOTE).moveTo(getWorkingCopy());
      BranchLayout location = remoteConfig.getRefSpecs();
      RemoteConfig detached = new RemoteConfig(scmType, remoteConfig.getUrl(), location, remoteConfig.getRoot(), remoteConfig.getRewriteUuid(), true).moveTo(getWorkingCopy());

      FetchEditor fetchEditor = new FetchEditor(getWorkingCopy(), remoteConfig.getUrl(), location, scmType, repository.getMetaStore().getOptions());
      fetchEditor.setLayoutCompatible(repository.isLayoutCompatible());
      fetchEditor.execute(reporter);

      getWorkingCopy().reopen();
      RemoteConfigs remoteRegistry1 = getWorkingCopy().getRemoteRegistry();
      remoteRegistry1.addRemote(detached);
      remoteRegistry1.save(getWorkingCopy(), getWorkingCopy().getGitConfig(), getWorkingCopy().getMetaStore());
      getWorkingCopy().reopen();
    }

    fetchRevisions(reporter);
  }

  /**
   * Compares the last fetched revision of the main repository's remote with the working copy's,
   * and fetches into the working copy until it has caught up.
   */
  private void fetchRevisions(FetchReporter reporter) {
    RemoteConfigs remotes = repository.getRemoteRegistry();
    RemoteConfig remoteConfig = remotes.getRemote(target);

    RemoteAccess remote = repository.createRemote(remoteConfig);

    RemoteConfigs wcRemotes = getWorkingCopy().getRemoteRegistry();
    RemoteConfig wcRemote = wcRemotes.getRemote(target);

    RemoteAccess wcAccess = getWorkingCopy().createRemote(wcRemote);

    AppException ioe = null;
    int retries = 0;
    int max_retries = 2;
    // Each success resets the retry count, so only consecutive transient failures end the loop.
    // Example: a failure without progress makes retries 1; a failure after progress resets it to 0
    // and then 1; a further failure without progress makes it 2, and the loop ends with the last
    // error rethrown.
    while (retries < max_retries) {
      long remoteFetchedRevision = remote.getLastFetchedRevision();
      long wcFetchedRevision = wcAccess.getLastFetchedRevision();

      if (wcFetchedRevision >= remoteFetchedRevision)
        return;

      state = FetchState.DETACHED_FETCH;
      saveState(state);

      TimeoutConfigurator editor = new TimeoutConfigurator(getWorkingCopy(), wcRemote.getRemoteName(), sink);
      editor.setRef(revisionInfo.getRef());

      // A set start revision is raised to what the working copy already has; for example, start
      // 100 with 250 fetched becomes 250. It is written back so later rounds keep it.
      if (revisionInfo.getStartRevision() != -1) {
        long start = Math.max(revisionInfo.getStartRevision(), wcFetchedRevision);
        editor.setStartRevision(start);
        revisionInfo.setStartRevision(start);
      }

      editor.setRef(null);
      editor.setChange(null);
      editor.setUpdateListener(updateListener);
      editor.setFilter(filter);
      long timeout = 3000;
      editor.setTimeout(timeout);

      try {
        editor.execute(reporter);
        ioe = null;
        retries = 0;
      } catch (AppException e) {
        // transient network errors are retried; progress in the working copy resets the retry count
        String m = e.getMessage();
        if (m != null && (m.contains("Malformed network data") || m.contains("Connection reset") || m.contains("Compression of svndiff data failed"))) {
          ioe = e;
          long nextPrefetchedRevision = wcAccess.getLastFetchedRevision();
          // Progress counts only when both revisions are known, that is, not -1.
          if (wcFetchedRevision != -1 && nextPrefetchedRevision != -1 && nextPrefetchedRevision > wcFetchedRevision)
            retries = 0;
          retries++;
          continue;
        }
        throw e;
      }

      Logger.getInstance().info("Packing " + workingCopy.getGitDir().getPath() + " for better performance.");
      sink.onFlags(getWorkingCopy(), true, false);
    }

    // The loop exits by its condition only after a caught error, so ioe is set here. An error
    // without a message gets a default text.
    if (ioe != null) {
      String message = ioe.getMessage();
      if (message == null)
        message = "Malformed network data";
      throw new AppException(message, ioe);
    }
  }

  /**
   * Catches the working copy up once more before saving DETACHED_JOIN and running JoinTask, so a
   * resumed join also starts from a complete fetch.
   */
  private void join(FetchReporter reporter) {
    fetchRevisions(reporter);
    reporter.reportProgress(1, 10);
    state = FetchState.DETACHED_JOIN;
    saveState(state);
    sink.onFlags(getWorkingCopy(), true, true);
    JoinTask joinTask = new JoinTask(repository, target, sink);
    joinTask.end(reporter);
  }

  /**
   * Persists each transition at once; the resume logic in loadState depends on it.
   */
  private void saveState(FetchState newState) {
    MetaStore meta = repository.getMetaStore();
    meta.setState(newState);
    meta.save();
  }

  private void finishDetached() {
    finishSession();
  }

  /**
   * Clearing the MetaStore ends the session. A later resume-only editor then fails with "it is not
   * started".
   */
  private void finishSession() {
    MetaStore meta = repository.getMetaStore();
    meta.clear();
    meta.save();
  }

  /**
   * Created lazily, once per editor. fetchRevisions reads the field directly in its log line,
   * relying on getWorkingCopy having set it earlier in that method.
   */
  private GitConfigSource getWorkingCopy() {
    if (workingCopy == null) {
      File workingDirectory = repository.getGitDir().getTempDirectory();
      workingCopy = repository.withDirectory(workingDirectory);
    }
    return workingCopy;
  }
}
