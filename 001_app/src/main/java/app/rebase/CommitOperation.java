/*
 * Commits the difference between two stored trees to a Subversion repository through SVNKit's
 * commit editor: as a content diff onto a branch path, as a copy of one path onto another, or as a
 * deletion. run picks the mode from whether a copy source is set and calls performCommit.
 * performCommit checks paths on the server, builds a chain of wrapping editors and drives it down
 * to the branch directory. In diff mode, commitDifferences walks filtered views of both trees and
 * a CommitVisitor emits the edits, fed by an optional move map. Every mode closes the opened
 * directories and the edit and keeps the commit info.
 */
package app.rebase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.errors.AppException;
import app.errors.AbortException;
import app.errors.ChecksumException;
import app.errors.ConflictException;
import app.svn.merge.DeletionEditor;
import app.svn.merge.DeltaEditor;
import app.svn.merge.EditorAdapter;
import app.svn.merge.FilterEditor;
import app.svn.merge.PathFilter;
import app.svn.merge.PrefixedEditor;
import app.svn.merge.ReportingEditor;
import app.svn.remote.CommitListener;
import app.svn.remote.CommitVisitor;
import app.svn.remote.EditEntry;
import app.svn.remote.CommitBuilders;
import app.svn.remote.Logger;
import app.svn.remote.MetaStore;
import app.svn.remote.PathUtils;
import app.svn.remote.RemoteAccess;
import app.svn.remote.GitConfigSource;
import app.svn.remote.depth.DepthLevel;
import app.svn.remote.tree.BlobNode;
import app.svn.remote.tree.Counter;
import app.svn.remote.tree.FilteredNode;
import app.svn.remote.tree.Node;
import app.svn.remote.tree.Reducer;
import app.svn.remote.tree.Walker;
import app.svn.remote.tree.diff.Diff;
import app.svn.remote.tree.diff.MapWalker;
import app.svn.remote.tree.filter.DefaultRule;
import app.svn.remote.tree.filter.EolRule;
import app.svn.remote.tree.filter.ExecutableRule;
import app.svn.remote.tree.filter.KeywordRule;
import app.svn.remote.tree.filter.NormalizeRule;
import app.svn.remote.tree.filter.Options;
import app.svn.remote.tree.filter.Selection;
import app.svn.remote.tree.filter.SpecialRule;

/**
 * Holds one commit's configuration in mutable fields set through setters, plus the SVNCommitInfo
 * once an edit has been closed. The session location and relativePath are shared state that
 * several helper methods rewrite along the way.
 */
public class CommitOperation extends BaseStep {

    /**
     * Upper bound on attempts when retryOnConflict is set. The counter is decremented before each
     * attempt, so at most ten attempts are made before the last conflict is rethrown.
     */
    private static final int MAX_RETRIES = 10;
    /**
     * Fraction of a directory's entries that must match for a directory pair to count as a move.
     * With 10 entries, a count of 7 passes (7 >= 7.0) and 6 does not.
     */
    private static final double SIMILARITY_THRESHOLD = 0.7;
    private RemoteAccess remote;
    /**
     * Tree ids of the old and new state. A null id is turned into Node.EMPTY by toTreeNode.
     */
    private final BlobId fromNode;
    private final BlobId toNode;
    /**
     * Revision the branch is checked and opened at in diff mode. When copyRevision is unset it
     * also serves as the copy-from and filter revision.
     */
    private final long baseRevision;
    /**
     * In copy mode this is the copy-from path passed to addDir, while copySource supplies the path
     * that is deleted and re-added.
     */
    private final Change branch;

    private String commitMessage;
    private boolean skipEmptyCommits;
    // svn URL
    private RemoteUrl workingLocation;
    private Change copySource;
    private boolean retryOnConflict;
    private boolean recursive;
    private boolean allowExisting;
    /**
     * Null until an edit is closed. It stays null when an empty commit is aborted, which makes
     * getCommittedRevision return -1.
     */
    private SVNCommitInfo commitInfo;
    private boolean keywordsEnabled;
    private boolean eolEnabled;
    private boolean specialFilesEnabled;
    private boolean detectRenames;
    private boolean analyzeTree;
    /**
     * -1 means unset, in which case getEffectiveRevision falls back to baseRevision.
     */
    private long copyRevision;
    private CommitListener listener;
    private DepthLevel depth;
    private boolean deleteOnly;
    private String username;
    private Date commitDate;
    /**
     * Raw set of path strings. When the set is non-null, each one is registered as a deletion on
     * the outermost editor.
     */
    private Set changeLists;
    private boolean fetchParents;
    /**
     * Working location relative to the repository root. It is computed only when fetchParents
     * makes configureLocation point the session at the root; otherwise it stays null.
     */
    private String relativePath;
    private RepositoryHandler depthPolicy;

    /**
     * Binds the session before loading settings. bindSession also sets the working location to the
     * remote root, which setWorkingLocation can later override. The keyword, EOL and special-file
     * flags are copied once from the inherited repository's meta store, so later changes to that
     * store do not reach this instance.
     */
    public CommitOperation(GitConfigSource svnGitRepository, RemoteAccess remote, BlobId fromNode, BlobId toNode,
                           Change branch, long baseRevision) {
        super(svnGitRepository);
        this.bindSession(remote);
        this.branch = branch;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.baseRevision = baseRevision;
        fetchParents = false;
        depthPolicy = RepositoryHandler.DEFAULT;
        analyzeTree = true;
        loadSettings();
        commitInfo = null;
    }

    @Override
    public void run(FetchReporter reporter) throws AppException {
        CommitBuilders.checkUuid(remote);
        SVNRepository repository = openRepository();
        if (!hasCopySource()) {
            if (!isFetchParents()) {
                checkTargetExists(remote, branch);
            }
            performCommit(repository, branch, null, fromNode, toNode, reporter);
        } else {
            // Only non-fatal conflicts are retried; a fatal one, or the failure on the last
            // allowed attempt, propagates. Each retry repeats the whole performCommit, including
            // the server checks and a fresh commit editor.
            if (retryOnConflict) {
                int remaining = MAX_RETRIES;
                while (true) {
                    boolean retry = false;
                    try {
                        --remaining;
                        performCommit(repository, copySource, branch, fromNode, toNode, reporter);
                        break;
                    } catch (ConflictException ex) {
                        if (remaining == 0) {
                            throw ex;
                        }
                        if (ex.isFatal()) {
                            throw ex;
                        }
                        retry = true;
                    }
                    if (!retryOnConflict || !retry) {
                        break;
                    }
                }
            } else {
                performCommit(repository, copySource, branch, fromNode, toNode, reporter);
            }
        }
    }

    private SVNRepository openRepository() throws AppException {
        SVNRepository repository = remote.openRepositoryForUrl(workingLocation, true);
        // The location is set right after opening, so the session points at either the repository
        // root or the working location, depending on fetchParents.
        this.configureLocation(repository);
        return repository;
    }

    private void configureLocation(SVNRepository repository) throws AppException {
        try {
            // With fetchParents the session is rooted at the repository root so that missing
            // parent directories of the working location can be added. relativePath records where
            // the working location sits below that root.
            if (isFetchParents()) {
                SVNURL rootUrl = fetchRepositoryRoot(repository);
                computeRelativePath(RemoteUrl.fromSvnUrl(rootUrl));
                repository.setLocation(rootUrl, false);
            } else {
                repository.setLocation(workingLocation.getSvnUrl(), false);
            }
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
    }

    private SVNURL fetchRepositoryRoot(SVNRepository repository) throws SVNException {
        // getRepositoryRoot(false) can return null when the root has not been fetched yet; the
        // second call forces a connection to obtain it.
        SVNURL repositoryRoot = repository.getRepositoryRoot(false);
        if (repositoryRoot == null) {
            repositoryRoot = repository.getRepositoryRoot(true);
        }
        return repositoryRoot;
    }

    private void applyAuthentication(SVNRepository repository) {
        String username = this.getUsername();
        // Only a user name is supplied, with an empty password. Without a user name, the session
        // keeps whatever authentication manager it already has.
        if (username != null) {
            repository.setAuthenticationManager(new BasicAuthenticationManager(username, ""));
        }
    }

    /**
     * Preconditions: the message, session, branch and working location are always required. The
     * two tree ids are required only in diff mode (neither recursive nor deleteOnly). A copy
     * source is required whenever recursive is set, and recursive and deleteOnly may not both be
     * set.
     */
    @Override
    protected void prepare() {
        Logger.requireNotNull(commitMessage);
        Logger.requireNotNull(remote);
        if (!recursive && !deleteOnly) {
            Logger.requireNotNull(fromNode);
            Logger.requireNotNull(toNode);
        }
        Logger.requireNotNull(branch);
        Logger.requireNotNull(workingLocation);
        if (recursive) {
            Logger.requireNotNull(copySource);
        }
        Logger.require(!recursive || !deleteOnly);
    }

    public void setSkipEmptyCommits(boolean skipEmptyCommits) {
        this.skipEmptyCommits = skipEmptyCommits;
    }

    public void setWorkingLocation(RemoteUrl remoteUrl) {
        workingLocation = remoteUrl;
    }

    public void setCopySource(Change copySource) {
        this.copySource = copySource;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public void setRetryOnConflict(boolean retryOnConflict) {
        this.retryOnConflict = retryOnConflict;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setAllowExisting(boolean allowExisting) {
        this.allowExisting = allowExisting;
    }

    public SVNCommitInfo getCommitInfo() {
        return commitInfo;
    }

    public long getCommittedRevision() {
        return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
    }

    public void setDetectRenames(boolean detectRenames) {
        this.detectRenames = detectRenames;
    }

    public void setAnalyzeTree(boolean analyzeTree) {
        this.analyzeTree = analyzeTree;
    }

    public void setCopyRevision(long copyRevision) {
        this.copyRevision = copyRevision;
    }

    public void setListener(CommitListener listener) {
        this.listener = listener;
    }

    public void setDepth(DepthLevel depth) {
        this.depth = depth;
    }

    public void setDeleteOnly(boolean deleteOnly) {
        this.deleteOnly = deleteOnly;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCommitDate(Date commitDate) {
        this.commitDate = commitDate;
    }

    public void setChangeLists(Set changeLists) {
        this.changeLists = changeLists;
    }

    public String getUsername() {
        return username;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public void setFetchParents(boolean fetchParents) {
        this.fetchParents = fetchParents;
    }

    public boolean isFetchParents() {
        return fetchParents;
    }

    public RepositoryHandler getDepthPolicy() {
        return depthPolicy;
    }

    public void setDepthPolicy(RepositoryHandler depthPolicy) {
        this.depthPolicy = depthPolicy;
    }

    private void computeRelativePath(RemoteUrl rootUrl) {
        // SVNPathUtil.getRelativePath strips the root path from the working path. For example,
        // root a and working path a/b/c give b/c.
        relativePath = SVNPathUtil.getRelativePath(rootUrl.getPath(), workingLocation.getPath());
    }

    private String getRelativePath() {
        return relativePath;
    }

    public void setCommitInfo(SVNCommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }

    private void bindSession(RemoteAccess remote) {
        this.remote = remote;
        setWorkingLocation(remote.getRemoteRoot());
    }

    private void loadSettings() {
        // repository here is the inherited field, not an SVNRepository session. load() must run
        // before the three flags are read from the store.
        MetaStore metaStore = repository.getMetaStore();
        metaStore.load();
        eolEnabled = metaStore.isEolEnabled();
        keywordsEnabled = metaStore.isKeywordsEnabled();
        specialFilesEnabled = metaStore.isSpecialFilesEnabled();
    }

    @Override
    protected void init() {
        setCommitMessage("");
        setSkipEmptyCommits(true);
        setCopySource(null);
        setRetryOnConflict(false);
        setRecursive(false);
        setAllowExisting(false);
        setDetectRenames(true);
        setCopyRevision(-1);
        setDepth(DepthLevel.DEFAULT);
        setDeleteOnly(false);
    }

    private void checkTargetExists(RemoteAccess remote, Change change) throws AppException {
        String entryPath = change.getPath();
        // The branch path is resolved against the working location and must exist at baseRevision.
        // Because of the copy-source test in the condition, the check never throws once a copy
        // source is set.
        RemoteUrl url = workingLocation.resolve(entryPath, true);
        if (!remote.hasRevision(url, baseRevision, true) && !hasCopySource()) {
            throw new AppException("Cannot commit: SVN URL " + url + " does not exist in the repository in r" + baseRevision);
        }
    }

    /**
     * Runs the server-side checks, then opens a commit editor and drives it. resolveRevision can
     * reject an existing copy target before any editor is opened. configureLocation is applied to
     * this session again just before the editor is created, so the editor is rooted where
     * fetchParents requires. SVNException from any step is wrapped; AppException subclasses pass
     * through unchanged.
     */
    private SVNCommitInfo performCommit(SVNRepository repository, Change sourceRef, Change targetRef, BlobId fromNode,
                                        BlobId toNode, FetchReporter reporter) throws AppException {
        Set changedPaths;
        Set existingPaths;
        ISVNEditor editor;
        try {
            if (this.deleteOnly) {
                ensureNotDeleted(sourceRef);
            }
            long headRevision = resolveRevision(remote, sourceRef);
            existingPaths = isFetchParents() ? collectExistingPaths(remote) : null;
            // When the relative path is not among the existing prefixes, no path counts as
            // changed. driveEditor then adds every directory instead of opening it, and skips the
            // delete in copy mode.
            boolean parentExists = !isFetchParents() || existingPaths == null || existingPaths.contains(getRelativePath());
            changedPaths = parentExists ? collectChangedPaths(remote, sourceRef, baseRevision, headRevision)
                    : Collections.emptySet();
            this.configureLocation(repository);
            this.applyDepthPolicy(repository);
            editor = this.createCommitEditor(repository);
            return this.commitEdits(editor, sourceRef, targetRef, fromNode, toNode, reporter, changedPaths, existingPaths, headRevision);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
    }

    private void applyDepthPolicy(SVNRepository repository) {
        this.getDepthPolicy().visit(repository);
    }

    private ISVNEditor createCommitEditor(SVNRepository repository) throws SVNException {
        // Authentication is applied to the same session just before the editor is requested, so it
        // covers the commit.
        this.applyAuthentication(repository);
        SVNProperties revisionProperties = this.buildRevisionProperties();
        // The editor is requested with no lock tokens, keepLocks false and no workspace mediator.
        // The only revision property ever supplied is an optional svn:date.
        return repository.getCommitEditor(commitMessage, null, false, revisionProperties, null);
    }

    private SVNProperties buildRevisionProperties() {
        // Without a commit date, null is passed and no svn:date revision property is set by this
        // code.
        if (this.getCommitDate() == null) {
            return null;
        }
        Date commitDate = this.getCommitDate();
        SVNProperties properties = new SVNProperties();
        properties.put("svn:date", SVNDate.formatDate(commitDate));
        return properties;
    }

    private void ensureNotDeleted(Change change) throws SVNException, ConflictException {
        // Revision -1 asks for HEAD. A null info means the path is absent there, which is reported
        // as a conflict before any editor is opened.
        boolean missing = remote.getRepository().info(change.getPath(), -1) == null;
        if (missing) {
            throw new ConflictException("The directory " + branch.getPath() + " is already deleted");
        }
    }

    private SVNCommitInfo commitEdits(ISVNEditor editor, Change sourceRef, Change targetRef, final BlobId fromNode,
                                      final BlobId toNode, FetchReporter reporter, Set changedPaths, Set existingPaths,
                                      long headRevision) throws AppException {
        boolean notified;
        // The chain is built once per attempt around the raw editor. w is the outermost layer, so
        // every call passes through any deletion layer and the filter layer before reaching the
        // reporting layer.
        DeltaEditor w = this.createEditorChain(editor, existingPaths);

        // After this call, the root and every directory down to the source path are open on w, and
        // in copy or delete mode the path's own edit has been made.
        driveEditor(w, sourceRef, targetRef, changedPaths, headRevision, reporter);
        // Copy and delete modes make all their edits in driveEditor, so only diff mode walks the
        // trees.
        if (!recursive && !deleteOnly) {
            try {
                notified = notifyListener(w);
                return this.commitDifferences(fromNode, toNode, reporter, sourceRef.getPath(),
                        targetRef == null ? null : targetRef.getPath(), w, notified);
            } catch (SVNException e) {
                throw AppException.wrap(e);
            } catch (IOException e) {
                throw AppException.wrap(e);
            }
        } else {
            try {
                String s = sourceRef.getPath();
                // Calls closeDir once per path segment, walking up with PathUtils.parent until the
                // path is empty; for a/b/c that is three calls before closeEdit.
                while (s.length() > 0) {
                    w.closeDir();
                    s = PathUtils.parent(s);
                }
                // closeEdit completes the commit. Its info is stored before returning so
                // getCommittedRevision can read it.
                SVNCommitInfo info = w.closeEdit();
                this.setCommitInfo(info);
                return info;
            } catch (SVNException e) {
                throw AppException.wrap(e);
            } catch (IOException e) {
                throw AppException.wrap(e);
            }
        }
    }

    /**
     * A listener receives the ready editor before the tree walk. Its presence alone counts as
     * having committed something, so commitDifferences will not abort the edit as empty.
     */
    private boolean notifyListener(DeltaEditor w) throws SVNException, IOException {
        if (listener == null) {
            return false;
        } else {
            listener.onEditorReady(w);
            return true;
        }
    }

    private long resolveRevision(RemoteAccess remote, Change sourceRef) throws AppException {
        // Diff mode works against the last fetched revision without querying the server for HEAD.
        if (!hasCopySource()) {
            return remote.getLastFetchedRevision();
        }
        long headRevision = remote.fetchHeadRevision(true);
        // In copy mode the path that the copy will create must not exist at HEAD, unless
        // allowExisting is set.
        if (pathExists(remote.getRepository(), sourceRef.getPath(), headRevision) && !allowExisting) {
            throw new ConflictException("The directory /" + sourceRef.getPath() + " already exists", false);
        }
        return headRevision;
    }

    /**
     * Probes each prefix of the relative path at HEAD and keeps those that exist. The session is
     * first re-rooted by configureLocation, and a null relative path fails the requireNotNull
     * check.
     */
    private Set collectExistingPaths(RemoteAccess remote) throws AppException {
        Set paths = new HashSet();
        SVNRepository repository = remote.getRepository();
        configureLocation(repository);
        String relPath = (String) Logger.requireNotNull(getRelativePath());
        for (String s1 : PathUtils.prefixes(relPath, 1, true)) {
            if (pathExists(repository, s1, -1)) {
                paths.add(s1);
            }
        }
        return paths;
    }

    private Set collectChangedPaths(RemoteAccess remote, Change change, long baseRevision, long headRevision)
            throws AppException {
        Set changedPaths = new HashSet();
        String changedPath = change.getPath();
        // An empty path is the working location itself, which needs no probing, so the set stays
        // empty.
        if (changedPath.length() == 0) {
            return changedPaths;
        } else {
            SVNRepository repository = remote.getRepository();
            try {
                // Paths are probed relative to the working location, not the repository root, so
                // the session is moved there first.
                repository.setLocation(workingLocation.getSvnUrl(), false);
            } catch (SVNException e) {
                throw AppException.wrap(e);
            }
            // Prefixes are probed at HEAD (-1), whereas the path itself is probed below at
            // headRevision.
            for (String path : PathUtils.prefixes(changedPath, 1, false)) {
                if (this.pathExists(repository, path, -1)) {
                    changedPaths.add(path);
                }
            }

            // headRevision is the last fetched revision in diff mode and the fetched HEAD in copy
            // mode.
            if (this.pathExists(repository, changedPath, headRevision)) {
                changedPaths.add(changedPath);
            }
            return changedPaths;
        }
    }

    /**
     * Opens the root at targetRevision, then walks each prefix of the part path, opening those in
     * changedPaths and adding the rest. Prefixes use revision -1 in copy mode and baseRevision
     * otherwise. The final step depends on the mode. Editor failures with a conflict-like code
     * become ConflictException with a true flag, checksum mismatches become ChecksumException, and
     * anything else is wrapped.
     */
    private void driveEditor(DeltaEditor w, Change part, Change targetBaseRef, Set changedPaths, long targetRevision, FetchReporter
            reporter) throws AppException {
        try {
            String s = part.getPath();
            reporter.reportEntry(targetRevision, "", true, ProgressMessage.OPENING_DIRECTORY, -1);
            w.targetRevision(-1);
            w.openRoot(targetRevision);
            // An empty path is the root itself, which is already open.
            if (s.length() == 0) {
                return;
            }

            for (String path : PathUtils.prefixes(s, 1, false)) {
                openOrAddDir(changedPaths, w, path, hasCopySource() ? -1 : baseRevision, reporter);
            }

            // An existing path is deleted first so that in copy mode it can be re-added as a copy
            // within the same commit. deleteOnly stops after the delete.
            if (hasCopySource() || deleteOnly) {
                if (changedPaths.contains(s)) {
                    reporter.reportEntry(targetRevision, s, true, ProgressMessage.DELETING_DIRECTORY, -1);
                    w.deleteEntry(s, targetRevision);
                }
                if (!deleteOnly) {
                    reporter.reportEntry(targetRevision, s, true, ProgressMessage.ADDING_DIRECTORY, -1);
                    // Copy-from revision: none without a target reference; otherwise copyRevision,
                    // then baseRevision, then targetRevision. For example, copyRevision -1 with
                    // baseRevision 42 copies from r42.
                    w.addDir(s, targetBaseRef == null ? null : targetBaseRef.getPath(), targetBaseRef == null ? -1 : getEffectiveRevision() != -1 ? getEffectiveRevision() : targetRevision);
                }
            } else {
                reporter.reportEntry(targetRevision, s, true, ProgressMessage.OPENING_DIRECTORY, -1);
                // Diff mode only opens the branch directory; commitDifferences later writes the
                // content edits into it.
                w.openDir(s, targetRevision);
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } catch (SVNException e) {
            SVNErrorCode code = e.getErrorMessage().getErrorCode();
            if (code == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new ChecksumException(e);
            } else if (code == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new ConflictException(e, true);
            } else if (code == SVNErrorCode.FS_NOT_FOUND) {
                throw new ConflictException(e, true);
            } else if (code == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new ConflictException(e, true);
            } else if (code == SVNErrorCode.FS_CONFLICT) {
                throw new ConflictException(e, true);
            } else {
                throw AppException.wrap(e);
            }
        }
    }

    /**
     * Layers, innermost first: the adapter around SVNKit's editor, a reporting editor on the
     * shared logger, a prefixing layer when parents are fetched, the filter editor, and a deletion
     * layer when change lists are set.
     */
    private DeltaEditor createEditorChain(ISVNEditor editor, Set existingPaths) {
        EditorAdapter w = new EditorAdapter(editor);
        DeltaEditor reportingEditor = new ReportingEditor(w, Logger.get());
        if (isFetchParents()) {
            reportingEditor = this.wrapWithExclusions(reportingEditor, existingPaths);
        }
        DeltaEditor deltaEditor = new FilterEditor(reportingEditor);
        if (changeLists != null) {
            deltaEditor = this.wrapWithDeletions(deltaEditor, changeLists);
        }
        return deltaEditor;
    }

    private DeltaEditor wrapWithExclusions(DeltaEditor w, Set existingPaths) {
        // The layer is built with relativePath, the working location's position under the root
        // that the session points at in this mode.
        PrefixedEditor prefixedEditor = new PrefixedEditor(w, getRelativePath());
        if (existingPaths != null) {
            // parent directories missing in the repository are reported as added
            for (String s1 : PathUtils.prefixes(getRelativePath(), 1, true)) {
                if (!existingPaths.contains(s1)) {
                    // Each entry carries revision -1 and action 'A'. Prefixes found in
                    // existingPaths get no entry.
                    prefixedEditor.registerEntry(new EditEntry(s1, -1, null, -1, 'A', false));
                }
            }
        }
        return prefixedEditor;
    }

    private DeltaEditor wrapWithDeletions(DeltaEditor w, Set changeLists) {
        DeletionEditor deletionDeltaEditor = new DeletionEditor(w);

        // The raw set is cast to strings. Each element is registered with action 'D' and revision
        // -1.
        for (String s1 : (Set<String>) changeLists) {
            deletionDeltaEditor.add(new EditEntry(s1, -1, 'D', false));
        }
        return deletionDeltaEditor;
    }

    /**
     * Diff mode. Compares the two trees, optionally adds directory moves, and lets a
     * CommitVisitor, driven by a strict MapWalker over filtered views, write edits into w. The
     * committed flag enters as true when a listener already had the editor. An empty edit is
     * aborted when skipEmptyCommits is set; otherwise directories and the edit are closed and the
     * revision is recorded. SVN errors map as in driveEditor, but with a false conflict flag.
     */
    private SVNCommitInfo commitDifferences(final BlobId fromNodeIn, final BlobId toNodeIn, FetchReporter reporter,
                                            String sourcePath, String targetPath, DeltaEditor w, boolean
                                                    committed) throws AppException {
        try {
            Node sourceTreeNode = this.toTreeNode(fromNodeIn);
            Node targetTreeNode = this.toTreeNode(toNodeIn);

            Diff diff = this.computeDiff(sourceTreeNode, targetTreeNode);
            final HashMap moves = diff.getMoves();
            final HashMap sourceEntries = diff.getSources();
            final SortedSet removals = diff.getRemovals();
            // Snapshot of the source keys, taken before matchMoves adds directory-level copies.
            // Only moves found by the diff itself get the spontaneous flag in applyFilters.
            final Set renames = new HashSet(sourceEntries.keySet());
            // Directory move matching needs both tree analysis, which makes computeDiff run
            // Diff.compute, and rename detection.
            if (analyzeTree && detectRenames) {
                this.matchMoves(moves, sourceEntries, fromNodeIn, toNodeIn);
            }

            Walker secondWalker = new MapWalker(moves);

            secondWalker.prepare();
            // The unfiltered trees are replaced by filtered views built from the same nodes, which
            // are closed once the walk is done.
            // Deletion roots are resolved under the target path when there is one, otherwise under
            // the source path.
            Selection deletions = this.findDeletionRoots(targetPath == null ? sourcePath : targetPath,
                    removals);
            sourceTreeNode = this.wrapWithMatcher(sourceTreeNode, deletions);
            targetTreeNode = this.wrapWithMatcher(targetTreeNode, deletions);

            secondWalker.addNode(sourceTreeNode);
            secondWalker.addNode(targetTreeNode);

            final List additions = new ArrayList();
            final List deletes = new ArrayList();
            final List updates = new ArrayList();
            // Entries are collected from fresh unfiltered nodes built from the same ids, not from
            // the filtered views above.
            this.collectEntries(fromNodeIn, toNodeIn, additions, deletes, updates);

            // The resulting policy decides what the strict walk lets through. Deletes and
            // additions share one list, and updates go in another.
            AllowPolicy copyPolicy = this.buildOperationTree(additions, deletes, updates);
            secondWalker.setPolicy(copyPolicy);
            secondWalker.setStrict(true);

            final PathFilter filter = PathFilter.combined();
            // Moves whose source or destination falls under a filtered path are dropped before the
            // visitor sees the map. The copy source is the reference when set, otherwise the
            // branch.
            applyFilters(moves, filter, renames, copySource != null ? copySource : branch);

            // The visitor gets the filtered nodes, the move map and the three entry lists.
            // baseRevision and copyRevision are passed through unchanged.
            final CommitVisitor commitVisitor = new CommitVisitor(repository, w, sourcePath, targetPath, baseRevision,
                    copyRevision, moves, filter, copySource != null ? copySource : branch, depth, deletes, additions, updates,
                    sourceTreeNode, targetTreeNode, reporter);

            secondWalker.addVisitor(commitVisitor);
            secondWalker.walk();
            sourceTreeNode.close();
            targetTreeNode.close();
            // Either a listener or at least one edit from the visitor marks the commit as
            // non-empty.
            committed = committed || commitVisitor.hasChanges();
            try {
                // An abort raised by the reporter aborts the open commit transaction before
                // rethrowing.
                reporter.finish();
            } catch (AbortException e) {
                w.abortEdit();
                throw e;
            }
            // An empty commit is aborted and null is returned, leaving commitInfo as it was.
            if (!committed && skipEmptyCommits) {
                w.abortEdit();
                return null;
            } else {
                String s = sourcePath;

                // Same upward closing as in commitEdits.
                while (s.length() > 0) {
                    w.closeDir();
                    s = PathUtils.parent(s);
                }

                SVNCommitInfo info = w.closeEdit();
                this.setCommitInfo(info);
                Logger.get().info("Committed revision " + getCommittedRevision());
                reporter.reportEntry(getCommittedRevision(), "", true, ProgressMessage
                        .REVISION_COMMITTED, -1);
                return info;
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } catch (SVNException e) {
            SVNErrorCode code = e.getErrorMessage().getErrorCode();
            if (code == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new ChecksumException(e);
            } else if (code == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new ConflictException(e, false);
            } else if (code == SVNErrorCode.FS_NOT_FOUND) {
                throw new ConflictException(e, false);
            } else if (code == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new ConflictException(e, false);
            } else if (code == SVNErrorCode.FS_CONFLICT) {
                throw new ConflictException(e, false);
            } else {
                throw AppException.wrap(e);
            }
        }
    }

    /**
     * Iterates the move map and removes, through the iterator, every entry whose destination key
     * or non-null source value is filtered. The spontaneous flag is taken from the key for both
     * checks. For example, a move to b/x from a/x is dropped when any prefix of either path
     * matches.
     */
    private void applyFilters(Map MOVES, PathFilter filter, Set deletionHints, Change ref) {
        Iterator copied = MOVES.entrySet().iterator();

        while (copied.hasNext()) {
            Map.Entry entry = (Map.Entry) copied.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            boolean spontaneous = deletionHints.contains(key);

            if (this.shouldSkip(filter, ref, key, spontaneous)) {
                copied.remove();
                continue;
            }
            if (value != null && this.shouldSkip(filter, ref, value, spontaneous)) {
                copied.remove();
            }
        }
    }

    /**
     * Prefixes are tested with the flag false, stopping at the first match. Only the full path is
     * tested with the given flag.
     */
    private boolean shouldSkip(PathFilter filter, Change ref, String key, boolean spontaneous) {
        for (String s1 : PathUtils.prefixes(key, 1, false)) {
            if (filter.matches(ref, s1, false)) {
                return true;
            }
        }
        return filter.matches(ref, key, spontaneous);
    }

    /**
     * Walks both trees with the delete-allowing policy. EntryCollector, given this instance, fills
     * the three lists.
     */
    private void collectEntries(BlobId fromNodeIn, BlobId toNodeIn, List additions, List deletes, List
            updates) {
        Walker walker = new Walker();
        walker.addNode(this.toTreeNode(fromNodeIn));
        walker.addNode(this.toTreeNode(toNodeIn));
        walker.setPolicy(AllowPolicy.ALLOW_DELETE);
        walker.addVisitor(new EntryCollector(this, deletes, additions, updates));
        walker.walk();
    }

    /**
     * Both lists are new copies, so later changes to the input lists do not reach the policy.
     * Deletes come before additions in the changed list.
     */
    private AllowPolicy buildOperationTree(List additions, List deletes, List updates) {
        List changed = new ArrayList();
        changed.addAll(deletes);
        changed.addAll(additions);
        List updated = new ArrayList();
        updated.addAll(updates);
        return new ListPolicy(changed, updated);
    }

    /**
     * Returns the removal paths kept as deletion roots, wrapped in a SetSelection. A session from
     * getRepositoryNoValidation is used and is closed in the finally block even when a probe
     * throws. With no branch, every removal is dropped.
     */
    private Selection findDeletionRoots(String parentPath, SortedSet removals) throws AppException {
        SVNRepository repository = remote.getRepositoryNoValidation();

        try {
            Set<String> selectedRemovals;
            if (this.branch == null) {
                selectedRemovals = Collections.emptySet();
            } else {
                // Removals are visited in sorted order, parents first. Each one is kept only if no
                // path kept so far contains it and it exists at the effective revision.
                List<String> removalsList = new ArrayList<String>(removals);
                selectedRemovals = new HashSet<String>();
                for (String removal : removalsList) {
                    boolean skipNested = false;
                    for (String selectedRemoval : selectedRemovals) {
                        if (PathUtils.isChildOf(removal, selectedRemoval, false)) {
                            skipNested = true;
                            break;
                        }
                    }
                    // Each removal is probed as parentPath joined with it, at the effective
                    // revision. For example, with removals a, a/b and c and with a present, a and
                    // c are kept and a/b is skipped unprobed. If a is absent, a/b is probed as
                    // well.
                    if (!skipNested && this.pathExists(repository, PathUtils.join(parentPath, removal),
                            this.getEffectiveRevision())) {
                        selectedRemovals.add(removal);
                    }
                }
            }
            return new SetSelection(this, selectedRemovals);
        } finally {
            repository.closeSession();
        }
    }

    private SortedSet removeNestedPaths(SortedSet removals) {
        SortedSet nonOverlapping = new TreeSet();

        for (String p : (SortedSet<String>) removals) {

            for (String s : PathUtils.prefixes(p, 0, false)) {

                if (nonOverlapping.contains(s)) {
                    nonOverlapping.remove(s);
                }
            }
            nonOverlapping.add(p);
        }
        return nonOverlapping;
    }

    private Node toTreeNode(BlobId nodeId) {
        // Each call builds a new BlobNode, so the walkers in this class never share node
        // instances.
        return nodeId == null ? Node.EMPTY : new BlobNode(repository, nodeId);
    }

    /**
     * Extends the file-level moves with directory moves. Ancestors of every move endpoint go into
     * parentMoveBases. A non-strict walk over both trees then lets MoveMatcher fill the id and
     * count maps, and each candidate directory pair is accepted or rejected by similarity.
     * Accepted pairs are written into moves and copies, which are the caller's maps and change in
     * place.
     */
    private void matchMoves(HashMap moves, final HashMap copies, BlobId fromNodeIn, BlobId toNodeIn) {
        Set parentMoveBases = new HashSet();

        for (Object o : moves.keySet()) {
            String destPath = (String) o;
            final String fromPath = (String) moves.get(destPath);

            for (String s : PathUtils.prefixes(destPath, 1, false)) {
                parentMoveBases.add(s);
            }

            for (String s : PathUtils.prefixes(fromPath, 1, false)) {
                parentMoveBases.add(s);
            }
        }

        final Map fromFiles = new HashMap();
        final Map toFiles = new HashMap();
        final HashMap files = new HashMap();
        final HashMap dirs = new HashMap();
        final HashMap dirCount = new HashMap();
        Walker walker = new Walker();
        walker.addNode(this.toTreeNode(fromNodeIn));
        walker.addNode(this.toTreeNode(toNodeIn));
        walker.setPolicy(AllowPolicy.DENY_ALL);
        walker.setStrict(false);
        walker.addVisitor(new MoveMatcher(this, parentMoveBases, fromFiles, toFiles, moves, files,
                dirs, dirCount));
        walker.walk();

        PendingPairs pending = new PendingPairs(dirs);

        // accepted directory moves queue their parent directories as further candidates
        while (!pending.isEmpty()) {
            CacheKey cp = pending.next();
            String dest = cp.name;
            final String source = cp.value;
            // Root paths, and pairs whose two sides are the same path, are skipped.
            if (dest.length() != 0 && source.length() != 0 && !dest.equals(source)) {
                // sourceCache is toFiles' id under dest, and destCache is fromFiles' id under
                // source. Both must exist for a queued pair, or the requireNotNull checks below
                // fail.
                final BlobId sourceCache = (BlobId) toFiles.get(dest);
                final BlobId destCache = (BlobId) fromFiles.get(source);
                // The same match count, read under dest, is tested against both directories'
                // totals.
                int countDsrc = getCount(dest, dirCount);
                Logger.requireNotNull(sourceCache);
                Logger.requireNotNull(destCache);
                if (isMoveCandidate(dest, source, sourceCache, destCache, countDsrc)) {
                    moves.put(dest, source);
                    copies.put(dest, sourceCache);
                    String destParent = PathUtils.parent(dest);
                    String sourceParent = PathUtils.parent(source);
                    if (destParent.length() > 0 && sourceParent.length() > 0) {
                        // For example, accepting x/y from p/q queues the pair (x, p) and raises
                        // dirCount for x by one.
                        pending.add(destParent, sourceParent);
                        incrementCount(destParent, dirCount);
                    }
                }
            }
        }
    }

    private void incrementCount(String dir, Map dirCount) {
        int counter = getCount(dir, dirCount);
        ++counter;
        dirCount.put(dir, counter);
    }

    /**
     * Both sides must pass. A count of 7 against totals 10 and 9 passes (7 >= 7.0 and 7 >= 6.3);
     * against a total of 11 it fails (7 < 7.7).
     */
    private boolean isMoveCandidate(String dest, String source, BlobId sourceCache, BlobId destCache, int countDsrc) {
        return hasEnoughMatches(destCache, countDsrc, SIMILARITY_THRESHOLD) && hasEnoughMatches(sourceCache,
                countDsrc, SIMILARITY_THRESHOLD);
    }

    private boolean hasEnoughMatches(BlobId cache, int matchCount, double threshold) {
        // The total is accumulated afresh on each call from the repository for the given id.
        Counter counter = new Counter();
        counter.accumulate(repository, cache);
        return matchCount >= counter.getTotal() * threshold;
    }

    private Integer getCount(String dest, Map dirCount) {
        // Directories that were never counted start at 0.
        Integer entryCount = (Integer) dirCount.get(dest);
        if (entryCount == null) {
            entryCount = 0;
        }
        return entryCount;
    }

    /**
     * The walker uses the deny-all policy and feeds Diff.analyze. Diff.compute follows only when
     * analyzeTree is set, so with it off the caller gets what analyze produced alone.
     */
    private Diff computeDiff(Node oldTree, Node newTree) {
        Walker walker = new Walker();
        walker.addNode(oldTree);
        walker.addNode(newTree);
        walker.setPolicy(AllowPolicy.DENY_ALL);
        Diff baseTree = new Diff(repository);
        baseTree.analyze(walker);
        if (analyzeTree) {
            baseTree.compute();
        }
        return baseTree;
    }

    /**
     * Builds a Reducer bound to the deletion selection, the branch and the effective revision.
     * Rules are added in a fixed order: default, executable when the repository supports it,
     * normalize, then the keyword, EOL and special-file rules as the settings loaded in the
     * constructor allow. The result is a FilteredNode over the given node with an empty base path.
     */
    private Node wrapWithMatcher(Node node, Selection deletions) {
        Reducer reducer = new Reducer(repository, deletions, Options.DEFAULT,
                branch, getEffectiveRevision());

        reducer.addRule(new DefaultRule());
        if (CommitBuilders.supportsExecutable(repository)) {
            reducer.addRule(new ExecutableRule());
        }

        reducer.addRule(new NormalizeRule(repository));
        if (keywordsEnabled) {
            reducer.addRule(new KeywordRule(repository));
        }
        if (eolEnabled) {
            reducer.addRule(new EolRule(repository, remote, branch));
        }
        if (specialFilesEnabled) {
            reducer.addRule(new SpecialRule(repository));
        }
        return new FilteredNode(node, reducer, "");
    }

    /**
     * For example, baseRevision 42 with copyRevision -1 gives 42, and with copyRevision 40 gives
     * 40.
     */
    private long getEffectiveRevision() {
        return copyRevision == -1 ? baseRevision : copyRevision;
    }

    /**
     * The single switch between diff mode and copy mode, used by run, checkTargetExists,
     * resolveRevision and driveEditor.
     */
    private boolean hasCopySource() {
        return copySource != null;
    }

    private void openOrAddDir(Set targetContents, DeltaEditor w, String path, long baseRevisionNumber,
                              FetchReporter reporter) throws SVNException, IOException {
        // A path already present is opened at the given revision; any other path is added without
        // copy history.
        if (targetContents.contains(path)) {
            reporter.reportEntry(baseRevisionNumber, path, true, ProgressMessage.OPENING_DIRECTORY, -1);
            w.openDir(path, baseRevisionNumber);
        } else {
            reporter.reportEntry(baseRevisionNumber, path, true, ProgressMessage.ADDING_DIRECTORY, -1);
            w.addDir(path, null, -1);
        }
    }

    private boolean pathExists(SVNRepository repository, String path, long revision) throws AppException {
        try {
            // In SVNKit a revision of -1 means HEAD. A null entry means the path does not exist
            // there, while any SVN error is wrapped rather than treated as absence.
            SVNDirEntry info = repository.info(path, revision);
            return info != null;
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
    }
}
