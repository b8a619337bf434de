/*
 * Computes the status of each svn submodule a repository lists, both in the submodule file and at
 * every index stage of .gitsvnextmodules. run stores the loaded lists in a PathFilters and passes
 * each active entry that matches the name or path filter to the listener. Each entry's remote URL
 * is resolved through a lazily built SvnContext. With checkStatus on, the submodule's own
 * repository is opened and its git HEAD compared with the commit mapped to the expected svn
 * revision, giving OK, NO_HEAD, SWITCHED, URL_MISMATCH or NOT_INITIALIZED. Filters and flags must
 * be set before run, and readOnly before the first URL resolution.
 */
package app.rebase;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

import app.errors.AppException;
import app.errors.ConfigException;
import app.svn.remote.IoUtil;
import app.svn.remote.Logger;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteLocation;
import app.svn.remote.SubmoduleEntry;
import app.svn.remote.SubmoduleList;
import app.svn.remote.SvnContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;
import app.svn.remote.SvnRemote;

public class SvnSubmoduleStatus extends BaseStep {

    /**
     * Defaults to SubmoduleResolver.DEFAULT, so run works without a listener being set.
     */
    private SubmoduleResolver listener = SubmoduleResolver.DEFAULT;
    private boolean checkStatus = false;
    private boolean readOnly;
    private String submodulePath = null;
    private String submoduleName = null;
    /**
     * Stays null until run; getResult then falls back to PathFilters.EMPTY.
     */
    private PathFilters result;
    private SvnContext context;

    /**
     * Two locations are one remote when no argument is null, the URLs are equal by
     * RemoteUrl.sameUrl, and one layout covers the other in either direction; any null argument
     * gives false.
     */
    public static boolean sameRemote(RemoteUrl firstUrl, BranchLayout referenceLocation, RemoteUrl secondUrl, BranchLayout remoteLocation) {
        if (
            referenceLocation == null ||
                remoteLocation == null ||
                secondUrl == null ||
                firstUrl == null
        ) {
            return false;
        }
        if (!RemoteUrl.sameUrl(firstUrl, secondUrl)) {
            return false;
        }
        if (
            !BranchLayout.covers(firstUrl, referenceLocation, secondUrl, remoteLocation) &&
                !BranchLayout.covers(secondUrl, remoteLocation, firstUrl, referenceLocation)
        ) {
            return false;
        }
        return true;
    }

    public SvnSubmoduleStatus(GitConfigSource repository) {
        super(repository);
        this.submodulePath = null;
    }

    @Override
    protected void run(
        FetchReporter reporter
    ) {
        // Each run reloads everything and replaces the previous result.
        this.result = loadStatus(this.repository);
        boolean targetFound = false;
        final List<SubmoduleStatusEntry> statuses = this.result.getActiveList();
        for (final SubmoduleStatusEntry status : statuses) {
            final SubmoduleEntry entry = status.getEntry();

            // Entries outside the name or path filter are skipped; with no filter every entry
            // passes.
            if (!matches(entry)) {
                continue;
            }

            targetFound = true;

            this.listener.resolveSubmodule(status, entry, status.getRemoteUrl());
        }
        // Warnings appear only when there were entries to search; with no filter a non-empty list
        // always finds a target, so this needs a name or path to be set.
        if (!statuses.isEmpty() && !targetFound) {
            if (this.submoduleName != null) {
                Logger.get().warn("Couldn't find svn submodule named \"" + this.submoduleName + "\"");
            }
            if (this.submodulePath != null) {
                Logger.get().warn("Couldn't find svn submodule with path \"" + this.submodulePath + "\"");
            }
        }
    }

    @Override
    protected void prepare() {
        final boolean filteringBySubmoduleName = this.submoduleName != null;
        final boolean filteringBySubmodulePath = this.submodulePath != null;

        // Name and path filters are exclusive; the setters already clear each other.
        Logger.check(!(filteringBySubmoduleName && filteringBySubmodulePath));
    }

    /**
     * Sets callback for the information about matching submodules.
     */
    public void setListener(SubmoduleResolver listener) {
        this.listener = listener;
    }

    /**
     * If enabled then expensive status checks are performed while iterating
     * throught the list, otherwise status checks are skipped.
     */
    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Read only when the context is first created, so a later change does not reach an existing
     * context.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Matches submodules with this name.
     */
    public void setSubmoduleName(String name) {
        this.submoduleName = name;
        this.submodulePath = null;
    }

    /**
     * Matches submodules with this path.
     */
    public void setSubmodulePath(String path) {
        this.submodulePath = path;
        this.submoduleName = null;
    }

    /**
     * Returns result components built after submodule configuration iteration.
     */
    public PathFilters getResult() {
        return this.result != null
            ? this.result
            : PathFilters.EMPTY;
    }

    public boolean matches(SubmoduleEntry entry) {
        // Without a filter every entry matches; otherwise exactly one filter is set and compared
        // by plain equality.
        if (this.submoduleName == null && this.submodulePath == null) {
            return true;
        }

        if (this.submoduleName != null) {
            return this.submoduleName.equals(entry.getName());
        }

        if (this.submodulePath != null) {
            return this.submodulePath.equals(entry.getPath());
        }

        return false;
    }

    private PathFilters loadStatus(GitConfigSource repo) {
        // Each stage slot stays null when the index has no usable entry at that stage.
        List<SubmoduleStatusEntry> merged = null;
        List<SubmoduleStatusEntry> baseList = null;
        List<SubmoduleStatusEntry> newList = null;
        List<SubmoduleStatusEntry> oldList = null;

        final File file = repo.getGitDir().getFile();
        final List<SubmoduleStatusEntry> gitlinkedSubmodules;
        final boolean conflicted;

        // A missing file is treated like a conflicted one: no list is parsed from it.
        if (!file.isFile()) {
            gitlinkedSubmodules = null;
            conflicted = true;
        } else {
            byte[] bytes = IoUtil.readFile(file);

            // Conflict markers do not allow to parse
            conflicted = hasConflictMarkers(bytes);

            gitlinkedSubmodules = conflicted
                ? null
                : parseSubmodules(bytes);
        }

        // Each index entry fills the slot for its merge stage: 0 merged, 1 common base, 2 ours and
        // 3 theirs in git's numbering; a repeated stage keeps the last entry read.
        for (DirCacheEntry e : readIndexEntries(repo)) {
            final List<SubmoduleStatusEntry> submodules = readBlobSubmodules(repo, e);

            switch (e.getStage()) {
                case DirCacheEntry.STAGE_0:
                    merged = submodules;
                    break;
                case DirCacheEntry.STAGE_1:
                    baseList = submodules;
                    break;
                case DirCacheEntry.STAGE_2:
                    oldList = submodules;
                    break;
                case DirCacheEntry.STAGE_3:
                    newList = submodules;
                    break;
                default:
                    Logger.get().warn("Unknown index stage " + e.getStage() + " for entry " + e.getPathString() + " for repository at " + repo.getGitDir().getPath());
            }
        }

        return new PathFilters(
            conflicted,
            gitlinkedSubmodules,
            merged,
            baseList,
            oldList,
            newList
        );
    }

    @SneakyThrows
    private boolean hasConflictMarkers(byte[] bytes) {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        final InputStreamReader streamReader = new InputStreamReader(inputStream);
        final BufferedReader configReader = new BufferedReader(streamReader);
        try {
            // Any line starting with seven '<', '>' or '=' counts, and the first one found ends
            // the scan.
            for (String line; (line = configReader.readLine()) != null; ) {
                // Conflict markers
                if (
                    line.startsWith("<<<<<<<") ||
                        line.startsWith(">>>>>>>") ||
                        line.startsWith("=======")
                ) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An IOException is rethrown as ConfigException; SneakyThrows lets it leave without a
            // throws clause.
            throw new ConfigException(e);
        } finally {
            IoUtil.closeQuietly(configReader);
        }
        return false;
    }

    private List<SubmoduleStatusEntry> readBlobSubmodules(GitConfigSource repo, DirCacheEntry e) {
        // The index object id must map to a BlobId; the blob's bytes are then parsed like the file
        // content.
        final BlobId blobId = (BlobId) Logger.checkNotNull(BlobId.fromObjectId(e.getObjectId()));
        final byte[] bytes = repo.readBlobBytes(blobId);
        try {
            return parseSubmodules(bytes);
        } catch (AppException ex) {
            Logger.get().error("Unable to load submodules from the blob " + blobId + " for repository at " + repo.getGitDir().getPath(), ex);
            return null;
        }
    }

    private List<DirCacheEntry> readIndexEntries(GitConfigSource repo) {
        final Repository r = repo.getRepository();

        if (repo.isBare()) {
            // Indexes are supported only by the non-bare repositories
            return Collections.emptyList();
        }

        final DirCache index;
        try {
            // An unreadable index is logged and treated as having no submodule entries.
            index = DirCache.read(r.getIndexFile(), r.getFS());
        } catch (IOException e) {
            Logger.get().error("Unable to load submodules from the index for repository at " + repo.getGitDir().getPath(), e);
            return Collections.emptyList();
        }

        // findEntry gives the first index position for the path, negative when absent; nextEntry
        // gives the position after its last stage, so for entries at 5, 6 and 7 the range is 5 to
        // 8.
        final int start = index.findEntry(".gitsvnextmodules");
        if (start < 0) {
            return Collections.emptyList();
        }

        int finish = index.nextEntry(start);

        final List<DirCacheEntry> entries = new ArrayList<DirCacheEntry>(finish - start);

        for (int i = start; i < finish; i++) {
            final DirCacheEntry e = index.getEntry(i);

            // Only regular and executable files hold a readable list; other modes, such as
            // gitlinks or symlinks, are logged and skipped.
            final boolean sane =
                FileMode.REGULAR_FILE.equals(e.getFileMode()) ||
                    FileMode.EXECUTABLE_FILE.equals(e.getFileMode());

            if (!sane) {
                Logger.get().warn("Index contains a record of .gitsvnextmodules with mode " + e.getFileMode().toString() + ", skipping");
                continue;
            }

            entries.add(e);
        }

        return entries;
    }

    private List<SubmoduleStatusEntry> parseSubmodules(byte[] buf) {
        final SubmoduleList properties = new SubmoduleList();

        // Paths in the buffer are decoded with this repository's path encoder.
        properties.parseBytes(buf, this.repository.getPathEncoder());

        return toSubmodules(properties);
    }

    private List<SubmoduleStatusEntry> toSubmodules(SubmoduleList properties) {
        final List<SubmoduleStatusEntry> result = new ArrayList<SubmoduleStatusEntry>();
        for (SubmoduleEntry entry : properties) {
            result.add(toStatus(entry));
        }
        return result;
    }

    private SubmoduleStatusEntry toStatus(SubmoduleEntry entry) {
        final RemoteUrl remoteUrl;
        // A URL that cannot be resolved yields UNKNOWN with no URL, and the status check is
        // skipped.
        try {
            remoteUrl = resolveUrl(entry);
        } catch (AppException e) {
            return new SubmoduleStatusEntry(BranchStatus.UNKNOWN, entry, null, null, null, false, false);
        }

        // Without checkStatus the submodule repository is never opened; the entry is UNKNOWN but
        // keeps its URL.
        if (!this.checkStatus) {
            return new SubmoduleStatusEntry(BranchStatus.UNKNOWN, entry, remoteUrl, null, null, false, false);
        }

        try {
            return buildStatus(entry, remoteUrl);
        } catch (AppException e) {
            Logger.get().error("An error occured while checking status of svn submodule \"" + entry.getName() + "\" at " + entry.getPath(), e);
            return new SubmoduleStatusEntry(BranchStatus.UNKNOWN, entry, remoteUrl, null, null, false, false);
        }
    }

    @SneakyThrows
    private SubmoduleStatusEntry buildStatus(SubmoduleEntry entry, RemoteUrl remoteUrl) {
        // Checks run in a fixed order and the first that applies decides. An unresolvable path, a
        // missing git dir or no remote for the scm type give NOT_INITIALIZED, and no git HEAD
        // gives NO_HEAD. A HEAD equal to the svn head gives OK; otherwise the URL and layout
        // comparison picks SWITCHED or URL_MISMATCH.
        final File pathFile = this.repository
            .getGitDir()
            .resolve(this.repository.getPathEncoder().encode(entry.getPath()));
        final boolean locked = entry.isLocked();
        if (pathFile == null) {
            Logger.get().warn("Attepting to access to path " + entry.getPath() + ", status is set to \"not initialized\"");
            return new SubmoduleStatusEntry(BranchStatus.NOT_INITIALIZED, entry, remoteUrl, null, null, locked, false);
        }

        // The repository for the submodule path is closed in the finally block on every return.
        final GitConfigSource repo = this.repository.withDirectory(pathFile);

        try {
            if (!repo.gitDirExists()) {
                return new SubmoduleStatusEntry(BranchStatus.NOT_INITIALIZED, entry, remoteUrl, null, null, locked, false);
            }

            final RemoteConfig remoteConfig = repo.getRemoteRegistry().findRemote(entry.getScmType());
            if (remoteConfig == null) {
                return new SubmoduleStatusEntry(BranchStatus.NOT_INITIALIZED, entry, remoteUrl, null, null, locked, false);
            }

            final BlobId gitHeadBlob = repo.resolveBlob(GitRef.HEAD);
            final BlobId svnHeadBlob = this.findHead(repo, entry);
            // initialized records whether a mapping exists for the remote's name, independently of
            // the status chosen below.
            final boolean initialized = repo.isMappingPresent(remoteConfig.getRemoteName());

            if (gitHeadBlob == null) {
                return new SubmoduleStatusEntry(BranchStatus.NO_HEAD, entry, remoteUrl, null, svnHeadBlob, locked, initialized);
            }

            // A null svn head never equals the non-null git head, so an unresolved svn commit
            // falls through to the URL checks.
            if (gitHeadBlob.equals(svnHeadBlob)) {
                return new SubmoduleStatusEntry(BranchStatus.OK, entry, remoteUrl, gitHeadBlob, svnHeadBlob, locked, initialized);
            }

            // Without a resolved URL there is nothing to compare, so the entry counts as a URL
            // mismatch.
            if (remoteUrl == null) {
                return new SubmoduleStatusEntry(BranchStatus.URL_MISMATCH, entry, remoteUrl, gitHeadBlob, svnHeadBlob, locked, initialized);
            }

            // Same remote with a different commit is SWITCHED; a different remote is URL_MISMATCH.
            if (sameRemote(
                remoteUrl,
                entry.getLayout(),
                remoteConfig.getBaseUrl(),
                remoteConfig.getRefSpecs()
            )) {
                return new SubmoduleStatusEntry(BranchStatus.SWITCHED, entry, remoteUrl, gitHeadBlob, svnHeadBlob, locked, initialized);
            }

            return new SubmoduleStatusEntry(BranchStatus.URL_MISMATCH, entry, remoteUrl, gitHeadBlob, svnHeadBlob, locked, initialized);
        } finally {
            repo.close();
        }
    }

    private RemoteUrl resolveUrl(SubmoduleEntry entry) {
        final SvnRemote remoteDefinition = entry.getSvnRemote();
        try {
            // A ConfigException during resolution becomes a null URL here.
            return remoteDefinition.resolve(getContext(), entry.getUrl());
        } catch (ConfigException e) {
            return null;
        }
    }

    private SvnContext getContext() {
        // readOnly is captured at this first call; later setReadOnly calls do not change this
        // context.
        if (this.context == null) {
            this.context = new SvnContext(
                this.repository,
                this.readOnly
            );
        }
        return this.context;
    }

    /**
     * Returns the git commit the svn side expects, or null when the URL does not resolve, no
     * remote is configured, nothing was fetched yet, or the pinned revision is newer than the last
     * fetch.
     */
    private BlobId findHead(GitConfigSource repo, SubmoduleEntry entry) {
        final RemoteUrl remoteUrl = this.resolveRemoteUrl(entry);
        if (remoteUrl == null) {
            // Failed to resolve remote
            return null;
        }

        final ScmType scmType = entry.getScmType();
        final RemoteConfig remoteConfig = repo.getRemoteRegistry().findRemote(scmType);
        if (remoteConfig == null) {
            // Not configured yet
            return null;
        }
        final RemoteAccess remote = repo.createRemote(remoteConfig);

        final long lastFetchedRevision = remote.getLastFetchedRevision();
        if (lastFetchedRevision <= 0) {
            // Not initialized yet
            return null;
        }

        final long expectedRevision;
        // Revision -1 follows the last fetched revision, and a pinned revision must already be
        // fetched; with 120 fetched, -1 expects 120, 100 expects 100, and 150 returns null.
        if (entry.getRevision() == -1L) {
            expectedRevision = lastFetchedRevision;
        } else if (lastFetchedRevision < entry.getRevision()) {
            return null;
        } else {
            expectedRevision = entry.getRevision();
        }

        return this.findCommit(repo, remote, remoteUrl, expectedRevision);
    }

    private RemoteUrl resolveRemoteUrl(SubmoduleEntry entry) {
        final SvnRemote remoteDefinition = entry.getSvnRemote();
        // The resolved URL is narrowed to the path of the entry's branch, so the mapping lookup
        // uses the branch location.
        return remoteDefinition.resolve(
            this.getContext(),
            entry.getUrl()
        ).withSubpath(entry.getBranch().getPath());
    }

    private BlobId findCommit(
        GitConfigSource repo,
        RemoteAccess remote,
        RemoteUrl remoteUrl,
        long expectedRevision
    ) {
        // Looks up the remote location mapped to this branch URL; null means the URL has no
        // mapping.
        final RemoteLocation locationConfig = repo.findRemoteFor(remoteUrl);
        if (locationConfig == null) {
            // Nothing mapped
            return null;
        }

        try {
            // The boolean passed is the inverse of readOnly; a lookup failure yields null, which
            // buildStatus treats as an svn head that never equals the git head.
            return remote
                .getSvnRevision(locationConfig.getChange().getBranch(), !this.readOnly)
                .getBlobAt(expectedRevision);
        } catch (AppException e) {
            return null;
        }
    }

}
