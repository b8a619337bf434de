/*
 * Updates the svn submodules of a repository. When options are set it first runs SvnUpdater, then
 * reads each active submodule's status, keeps those matching an optional name or path filter, and
 * updates the ones in OK, SWITCHED or NO_HEAD state. For each of these it opens the submodule
 * repository and resolves the submodule's branch to a Change in that repository's remote layout.
 * It then fetches or checks out the resolved revision, depending on status and flags, reapplies
 * properties when HEAD differs, and may recurse into nested submodules. The changed flag records
 * whether properties were applied anywhere, including in nested runs.
 */
package app.rebase;

import app.errors.AppException;
import app.errors.ConfigException;
import app.svn.remote.GitDir;
import app.svn.remote.Logger;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.RevisionInfo;
import app.svn.remote.SubmoduleEntry;
import app.svn.remote.SvnContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;
import app.svn.remote.SvnRemote;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

public class SubmoduleUpdateCommand extends BaseStep {

  private final RefChangeCallback callback;
  private final ConfigResolver resolver;
  private final boolean recursive;
  /**
   * Passed on to nested commands. When true, fetching starts from revision -1 instead of the
   * resolved one, and a fetch happens even for an OK submodule.
   */
  private final boolean fresh;
  private SvnOptions options;
  private SvnRevisionInfo revisionInfo;
  /**
   * When true, each updated submodule is itself updated by a nested command that also has nested
   * set, so recursion reaches any depth.
   */
  private boolean nested;
  private String submodulePath;
  private String submoduleName;
  private boolean allowInit;
  /**
   * Set when properties were applied to any submodule, here or in a nested command; read through
   * isChanged.
   */
  private boolean changed;
  private boolean allowSwitched;
  private SvnContext svnContext;

  public SubmoduleUpdateCommand(GitConfigSource repository, RefChangeCallback callback, ConfigResolver resolver, boolean recursive, boolean fresh) {
    super(repository);
    this.callback = callback;
    this.resolver = resolver;
    this.recursive = recursive;
    this.fresh = fresh;
  }

  protected void run(FetchReporter reporter) {
    boolean hasOptions = hasOptions();
    if (hasOptions)
      runSvnUpdate(reporter);
    updateSubmodules(reporter);
  }

  /**
   * The name and path setters each clear the other, so at most one filter is set.
   */
  protected void prepare() {
    Logger.checkNotNull(callback);
    Logger.checkState(submoduleName == null || submodulePath == null);
  }

  /**
   * revisionInfo is created only here, so setRecursive and setIgnoreExternals must be called after
   * init. Options default to non-null, so run calls SvnUpdater unless setOptions(null) is called.
   */
  protected void init() {
    setOptions(SvnOptions.DEFAULT);
    setNested(false);
    setSubmodulePath(null);
    setAllowInit(false);
    revisionInfo = new SvnRevisionInfo();
    setAllowSwitched(true);
  }

  public void setNested(boolean nested) {
    this.nested = nested;
  }

  public void setSubmoduleName(String submoduleName) {
    this.submoduleName = submoduleName;
    submodulePath = null;
  }

  public void setSubmodulePath(String submodulePath) {
    this.submodulePath = submodulePath;
    submoduleName = null;
  }

  public void setAllowInit(boolean allowInit) {
    this.allowInit = allowInit;
  }

  public void setOptions(SvnOptions options) {
    this.options = options;
  }

  public void setRecursive(boolean recursive) {
    revisionInfo.setRecursive(recursive);
  }

  public void setIgnoreExternals(boolean ignoreExternals) {
    revisionInfo.setIgnoreExternals(ignoreExternals);
  }

  public boolean isChanged() {
    return changed;
  }

  public void setAllowSwitched(boolean allowSwitched) {
    this.allowSwitched = allowSwitched;
  }

  private boolean isAllowSwitched() {
    return allowSwitched;
  }

  private boolean hasOptions() {
    return options != null;
  }

  private SvnSubmoduleStatus loadStatus(FetchReporter reporter) {
    SvnSubmoduleStatus statusExtractor = new SvnSubmoduleStatus(repository);
    statusExtractor.setCheckStatus(true);
    statusExtractor.end(reporter);
    return statusExtractor;
  }

  private List listStatuses(FetchReporter reporter) {
    SvnSubmoduleStatus statuses = loadStatus(reporter);
    PathFilters entries = statuses.getResult();
    return entries.getActiveList();
  }

  private void updateSubmodules(FetchReporter reporter) {
    List statusEntries = listStatuses(reporter);
    for (Object statusEntry1 : statusEntries) {
      SubmoduleStatusEntry statusEntry = (SubmoduleStatusEntry) statusEntry1;
      if (matchesFilter(statusEntry))
        updateEntry(statusEntry, reporter);
    }
  }

  /**
   * Only OK, SWITCHED and NO_HEAD lead to an update. Every other status is logged as a warning and
   * skipped without an error.
   */
  private void updateEntry(SubmoduleStatusEntry statusEntry, FetchReporter reporter) {
    SubmoduleEntry submoduleEntry = statusEntry.getEntry();
    String submoduleName = submoduleEntry.getName();
    switch (statusEntry.getStatus()) {
      case OK: // fall
      case SWITCHED: // fall
      case NO_HEAD:
        updateSubmodule(statusEntry, submoduleEntry, reporter);
        break;

      case NOT_INITIALIZED:
        Logger.getInstance().warn("Cannot update uninitialized svn submodule " + '"' + submoduleEntry.getName() + '"');
        break;

      case UNKNOWN:
        Logger.getInstance().warn("Cannot update svn submodule " + '"' + submoduleEntry.getName() + '"' + ": cannot determine its status");
        break;

      case URL_MISMATCH:
        Logger.getInstance().warn("Cannot update svn submodule " + '"' + submoduleEntry.getName() + '"' + ": it is initialized with wrong URL");
        break;

      default:
        Logger.getInstance().warn("Cannot update svn submodule " + '"' + submoduleName +'"' + ": unsupported status " + statusEntry.getStatus());
        break;
    }
  }

  /**
   * The submodule repository is closed even when doUpdate throws.
   */
  private void updateSubmodule(final SubmoduleStatusEntry statusEntry, final SubmoduleEntry submoduleEntry, FetchReporter reporter) {
    GitConfigSource submodule = openSubmoduleRepository(submoduleEntry);
    try {
      doUpdate(statusEntry, submoduleEntry, submodule, reporter);
    } finally {
      submodule.close();
    }
  }

  @SneakyThrows
  private GitConfigSource openSubmoduleRepository(SubmoduleEntry submoduleEntry) {
    GitDir gitDir = repository.getGitDir();
    String path = submoduleEntry.getPath();
    File submoduleDir = gitDir.resolve(repository.getPathEncoder().encode(path));
    if (submoduleDir == null)
      throw new AppException("Attempting to access to " + path + ", not updating such sumodule");
    return repository.withDirectory(submoduleDir);
  }

  /**
   * A SWITCHED submodule is skipped when switching is disallowed. A URL that cannot be resolved,
   * or that lies outside the remote's base URL, ends with a warning instead of an exception.
   */
  private void doUpdate(SubmoduleStatusEntry statusEntry, SubmoduleEntry submoduleEntry, GitConfigSource submodule, FetchReporter reporter) {
    BranchStatus status = statusEntry.getStatus();
    if (status == BranchStatus.SWITCHED && !isAllowSwitched())
      return;

    RemoteConfigs remotes = submodule.getRemoteRegistry();
    ScmType scmType = submoduleEntry.getScmType();
    RemoteConfig remoteConfig = remotes.getRemote(scmType);
    Change change = resolveChange(submoduleEntry, remoteConfig);
    if (change == null) {
      Logger.getInstance().warn("Cannot update svn submodule \"" + submoduleEntry.getName() + "\": it is initialized for another url (you should delete it and init/update svn submodule again)");
      return;
    }
    RemoteAccess remote = submodule.createRemote(remoteConfig);
    // The concrete revision: the entry's own revision, or the remote head when the entry gives -1.
    long rev = computeRevision(submoduleEntry, remote);
    updateByStatus(status, submoduleEntry, submodule, reporter, scmType, change, rev);
    syncFile(submodule, remote, submoduleEntry, change, rev);
    Logger.getInstance().info("Successfully updated svn submodule \"" + submoduleEntry.getName() + "\" to " + submoduleEntry.getTarget() + (submoduleEntry.getRevision() == -1 ? " HEAD" : " r" + submoduleEntry.getRevision()));
    if (nested) {
      updateNested(submodule, reporter);
    }
  }

  /**
   * The nested command shares callback, resolver, recursive, fresh and options, and its changed
   * flag is ORed into this one.
   */
  private void updateNested(GitConfigSource submodule, FetchReporter reporter) {
    SubmoduleUpdateCommand nested = new SubmoduleUpdateCommand(submodule, callback, resolver, recursive, fresh);
    nested.options = options;
    nested.setNested(true);
    nested.end(reporter);
    changed = changed || nested.changed;
  }

  private long computeRevision(SubmoduleEntry submoduleEntry, RemoteAccess remote) {
    long rev = submoduleEntry.getRevision();
    if (rev == -1)
      rev = remote.getHeadRevision();
    return rev;
  }

  /**
   * Properties are reapplied only when recursive is set and the submodule's HEAD blob differs from
   * the branch blob at rev. If there is no HEAD blob, or rev is negative so there is no branch
   * blob, they count as different.
   */
  private void syncFile(final GitConfigSource submodule, RemoteAccess remote, SubmoduleEntry submoduleEntry, Change change, long rev) {
    RevisionInfo revisionInfo = remote.getSvnRevision(change.getBranch());
    BlobId srcBlob = rev >= 0 ? revisionInfo.getBlobAt(rev) : null;
    BlobId dstBlob = submodule.resolveBlob(GitRef.HEAD);
    boolean dstIsNotEqual = dstBlob == null || !dstBlob.equals(srcBlob);
    if (recursive && dstIsNotEqual) {
      applyProperties(submodule, change, rev);
    }
  }

  /**
   * changed is set only after PropertyUpdater finishes; an exception there leaves it unset.
   */
  private void applyProperties(GitConfigSource submodule, Change change, long rev) {
    PropertyUpdater propertyUpdater = new PropertyUpdater(submodule, callback);
    propertyUpdater.setForce(true);
    // The resolved rev, the one the fetch used, also when the entry's own revision is -1.
    propertyUpdater.applyChange(change, rev);
    propertyUpdater.end(FetchReporter.NONE);
    changed = true;
  }

  /**
   * A fetch is needed only when the submodule has no root URL and either fresh is set or the
   * status is not OK; for example, fresh false with status OK returns at once. A NO_HEAD submodule
   * with allowInit and no mapping for scmType gets a detached checkout; every other case fetches.
   */
  private void updateByStatus(BranchStatus status, SubmoduleEntry submoduleEntry, GitConfigSource submodule, FetchReporter reporter, ScmType scmType, Change change, long rev) {
    boolean inStrictMode = fresh || status != BranchStatus.OK;
    boolean hasRootUrl = submodule.hasRootUrl();
    boolean needsStart = inStrictMode && !hasRootUrl;
    if (!needsStart)
      return;

    boolean triggerDetached = status == BranchStatus.NO_HEAD;
    boolean createBranch = allowInit && triggerDetached && !submodule.isMappingPresent(scmType);
    if (createBranch) {
      checkoutDetached(submodule, scmType, change, submoduleEntry.getRevision(), rev, reporter);
    } else {
      fetchRevision(submodule, scmType, rev, reporter);
    }
  }

  /**
   * skipFetch and skipJoin are both true, so the DetachedFetchEditor runs only its checkout stage
   * and leaves its state stored at DETACHED_FETCH. The peg is the entry's own revision, which may
   * be -1, while the start revision is the resolved rev unless fresh is set.
   */
  private void checkoutDetached(GitConfigSource submodule, ScmType scmType, Change change, long expected, long rev, FetchReporter reporter) {
    DetachedFetchEditor editor = new DetachedFetchEditor(submodule, scmType, change, expected, true, true, callback);
    editor.setRevisionInfo(revisionInfo);
    editor.setStartRevision(fresh ? -1 : rev);
    editor.end(reporter);
  }

  /**
   * With an existing mapping, exactly rev is fetched, since start and end are both rev. Without
   * one, the fetch starts at rev, or at -1 when fresh is set, and no end is set.
   */
  private void fetchRevision(GitConfigSource submodule, ScmType scmType, long rev, FetchReporter reporter) {
    TimeoutConfigurator editor = new TimeoutConfigurator(submodule, scmType, callback);
    editor.setRevisionInfo(revisionInfo);
    boolean branchInitied = submodule.isMappingPresent(scmType);
    if (branchInitied) {
      editor.setStartRevision(rev);
      editor.setEndRevision(rev);
    } else {
      editor.setStartRevision(fresh ? -1 : rev);
    }
    editor.execute(reporter);
  }

  /**
   * With no filter every entry matches; otherwise the set name or path must equal the entry's
   * exactly.
   */
  private boolean matchesFilter(SubmoduleStatusEntry statusEntry) {
    SubmoduleEntry submoduleEntry = statusEntry.getEntry();
    boolean filtered = submoduleName == null && submodulePath == null;
    if (filtered)
      return true;
    if (submoduleName != null) {
      return submoduleName.equals(submoduleEntry.getName());
    }
    if (submodulePath != null) {
      return submodulePath.equals(submoduleEntry.getPath());
    }
    return false;
  }

  /**
   * Forwards whichever filter is set, so SvnUpdater handles the same submodules.
   */
  private void runSvnUpdate(FetchReporter reporter) {
    SvnUpdater svnUpdater = new SvnUpdater(repository, options, resolver);
    if (submoduleName != null)
      svnUpdater.setSubmoduleName(submoduleName);
    if (submodulePath != null)
      svnUpdater.setSubmodulePath(submodulePath);
    svnUpdater.end(reporter);
  }

  /**
   * Example: base URL path /repo and submodule location /repo/trunk/lib give the relative path
   * trunk/lib, which the remote's ref specs map to a Change. A location outside /repo, or a
   * ConfigException while resolving, yields null.
   */
  private Change resolveChange(SubmoduleEntry submoduleEntry, RemoteConfig remoteConfig) {
    SvnRemote svnRemote = submoduleEntry.getSvnRemote();
    RemoteUrl baseUrl = remoteConfig.getBaseUrl();
    RemoteUrl submoduleRoot;
    try {
      submoduleRoot = svnRemote.resolve(getSvnContext(), submoduleEntry.getUrl());
    } catch (ConfigException e) {
      return null;
    }
    RemoteUrl submoduleLocation = submoduleRoot.appendPath(submoduleEntry.getBranch().getPath(), true);
    Logger.checkNotNull(baseUrl);
    Logger.checkNotNull(submoduleLocation);
    if (!SVNPathUtil.isAncestor(baseUrl.getPath(), submoduleLocation.getPath())) {
      return null;
    }
    String relativePath = SVNPathUtil.getRelativePath(baseUrl.getPath(), submoduleLocation.getPath());
    BranchLayout refSpecs = remoteConfig.getRefSpecs();
    return refSpecs.findChange(relativePath);
  }

  /**
   * Created once on first use and reused for every submodule this command resolves.
   */
  private SvnContext getSvnContext() {
    if (svnContext == null)
      svnContext = new SvnContext(repository, true);
    return svnContext;
  }
}
