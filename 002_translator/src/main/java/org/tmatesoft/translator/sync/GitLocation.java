/*
 * Binds one Git mirror directory to a Subversion repository's location config and drives that
 * mirror through creation, validation, one-way sync, hook installation, backup and reset. The
 * private constructor works backwards from the mirror: it reads the single svn remote's file URL
 * to find the Subversion repository, then picks the location entry whose canonical git dir
 * matches. Most operations open a short-lived MirrorSession through openRepository, which attaches
 * a NoteMetadataStore, and close it in a finally block. sync decides a direction by comparing a
 * commit index built from current refs with the refs collected for the layout (local changes) and
 * the latest against the last fetched SVN revision (remote changes), then pushes or fetches; after
 * a fetch, refs are renamed between old and new layout names.
 */
package org.tmatesoft.translator.sync;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.RefName;
import app.rebase.RefUpdater;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.svn.remote.GitConfigWrapper;
import app.svn.remote.MetaStore;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.BranchLayout;
import engine.core.git.internal.model.LogCallback;
import gitsvn.core.engine.api.errors.InsufficientResourcesException;
import gitsvn.core.engine.api.mirror.FetchCommand;
import gitsvn.core.engine.api.mirror.MirrorSession;
import gitsvn.core.engine.api.repo.MirrorRepository;
import gitsvn.core.engine.api.repo.RepositoryFiles;
import gitsvn.core.engine.api.repo.RootMappings;
import shared.common.lang.core.util.ident.IdentFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.commands.FileProcessor;
import org.tmatesoft.translator.commands.HookFileCollector;
import org.tmatesoft.translator.commands.InstallListener;
import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.commands.actions.DeleteDirectory;
import org.tmatesoft.translator.commands.actions.HooksInstalled;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.NodeIndex;
import org.tmatesoft.translator.mapping.NodeIndexBuilder;
import org.tmatesoft.translator.mapping.RefResolver;
import org.tmatesoft.translator.mapping.SyncBuilder;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.SyncException;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserHookException;

/**
 * All operations read the same three final pieces: the translation repository on the Subversion
 * side, its metadata settings and the one location entry for this mirror.
 */
public class GitLocation {

    /**
     * Cap on numbered backup suffixes: the base name and then _1 up to _1000 are tried; if _1000
     * also exists, the counter reaches 1001 and the backup fails.
     */
    private static final int MAX_BACKUP_ATTEMPTS = 1000;

    private final TranslationRepository context;
    private final LocationConfig location;
    private final LogLocation settings;
    /**
     * Layout of the mirror directory; getGitDir and the hook paths come from it.
     */
    private final RepositoryLayout gitPath;

    /**
     * Builds everything from the git dir alone through the private constructor, so it fails when
     * the mirror has no usable svn remote or the Subversion repository lists no location for this
     * directory.
     */
    public static GitLocation create(RepositoryLayout gitPath, TranslatorContext options) {
        return new GitLocation(gitPath, options);
    }

    /**
     * Here the caller supplies the Subversion side and location, and the mirror layout is opened
     * from the location's own git dir.
     */
    public GitLocation(TranslationRepository context, LogLocation logLocation, LocationConfig location) {
        this.context = context;
        this.settings = logLocation;
        this.location = location;
        this.gitPath = RepositoryLayout.open(location.getGitDir());
    }


    @SneakyThrows
    private GitLocation(RepositoryLayout gitDir, TranslatorContext options) {
        gitPath = gitDir;
        ProcessConfig svnConfig = findSvnRepository();
        context = TranslationRepository.open(svnConfig, options);
        settings = context.getMetadata();

        LocationConfig locationConfig = null;
        // Canonical paths make symlinked or relative spellings of the same directory compare
        // equal; toCanonicalFile falls back to the absolute path when canonicalisation fails.
        File currentGitDir = toCanonicalFile(getGitDir());
        // The loop does not break, so if several locations resolve to the same directory the last
        // one iterated is kept.
        for (LocationConfig location : (Set<LocationConfig>) settings.getLocations()) {
            if (currentGitDir.equals(toCanonicalFile(location.getGitDir()))) {
                locationConfig = location;
            }
        }
        if (locationConfig != null) {
            location = locationConfig;
        } else {
            // No location matched: the Subversion repository exists but does not list this mirror.
            throw new InvalidRepositoryException(currentGitDir, "Invalid git repository configuration: svn repository at '%s' is not linked to git repository at '%s'", svnConfig.getRootDir(), getGitDir());
        }
    }

    public TranslationRepository getContext() {
        return context;
    }

    public RepositoryLayout getGitPath() {
        return gitPath;
    }

    public ProcessConfig getSvnConfig() {
        return context.getLayout();
    }

    public TranslatorContext getOptions() {
        return context.getCleaner();
    }

    public LocationConfig getLocation() {
        return location;
    }

    public LogLocation getSettings() {
        return settings;
    }

    public File getGitDir() {
        return gitPath.getDirectory();
    }

    public boolean isGitDirectory() {
        return getGitDir().isDirectory();
    }

    /** Make sure that git dir contains no repository. */
    void reinitialize(StorageFormat sink) {
        // The deletion is published to the sink as a DeleteDirectory action after the tree is
        // removed, so the sink records it only when deleteTree returned normally.
        FileUtil.deleteTree(getGitDir());
        sink.publish(new DeleteDirectory(getGitDir()));
    }

    /**
     * Moves the whole git dir aside under a fresh name instead of copying it; the returned
     * RepositoryBackup pairs the original path with the backup path.
     */
    public RepositoryBackup backupGitDir() {
        // Make sure backup repository doesn't exist.
        File backup = createBackupFile(MAX_BACKUP_ATTEMPTS);
        try {
            SVNFileUtil.rename(getGitDir(), backup);
        } catch (SVNException e) {
            // throwBackupError always throws, so the return below is reached only after a
            // successful rename.
            throwBackupError(e);
        }
        return new RepositoryBackup(getGitDir(), backup);
    }

    /**
     * @throws TranslatorException if unable to find any suitable name for backup repository
     */
    private File createBackupFile(int attempts) {
        // For /repos/a.git the first candidate is /repos/a.git~yyyy-MM-dd with today's date; if
        // taken, _1, _2 and so on are appended to that base, never to the previous candidate.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String backupName = getGitDir().getAbsolutePath() + "~" + currentDate;
        File backup = new File(backupName);

        int i = 1;
        while (backup.exists()) {
            // The limit is checked before building the next name, so exactly attempts numbered
            // names are tried.
            if (i > attempts) {
                throwBackupError(null);
            }
            backup = new File(backupName + "_" + i++);
        }
        return backup;
    }

    /**
     * Both checks fail with config errors that point the user at the Subversion repository's
     * config file.
     */
    public void validate(long latestRevision) throws TranslatorException {
        validatePathEncoding();
        validateMinimalRevision(latestRevision);
    }

    private void validatePathEncoding() throws TranslatorException {
        String encoding = location.getPathEncoding();
        try {
            // Only the lookup matters; Charset.forName rejects unknown names with
            // UnsupportedCharsetException and malformed ones with IllegalCharsetNameException,
            // each mapped to its own message.
            Charset.forName(encoding);
        } catch (UnsupportedCharsetException e) {
            throw ConfigException.wrap(e, "Unsupported path encoding '%s', check '%s' file.", encoding, getSvnConfig().getConfigFileName());
        } catch (IllegalCharsetNameException e) {
            throw ConfigException.wrap(e, "Illegal path encoding '%s' check '%s' file.", encoding, getSvnConfig().getConfigFileName());
        }
    }

    private void validateMinimalRevision(long latestRevision) throws ConfigException {
        // Equal values pass: a minimum of 40 with latest revision 40 is accepted, while 41 fails.
        if (location.getMinRevision() > latestRevision) {
            throw new ConfigException(context.getRootDir(), "Minimal revision specified in '%s' can't be larger than the latest SVN revision.", getSvnConfig().getConfigFileName());
        }
    }

    /*
     * Synchronizes the git mirror with Subversion in whichever direction has pending changes.
     */
    public void sync(RevisionListener revisionListener, Releasable releasable) throws TranslatorException {
        String locationName = location.getName();
        ErrorLogger.getInstance().info("Sync started for git location '%s'", locationName);

        // Nulls are swapped for no-op defaults so push, fetch and the listener calls below need no
        // null checks.
        if (revisionListener == null) revisionListener = RevisionListener.DEFAULT;
        if (releasable == null) releasable = Releasable.NOOP;

        // Each of these two checks opens and closes its own mirror session.
        boolean hasLocalChanges = hasLocalChanges();
        FetchState revisions = getRevisions();

        // Staleness is decided by FetchState from the latest SVN revision and the last fetched
        // one, as built in getRevisions.
        boolean hasRemoteChanges = revisions.isStale();
        // Sanity check.
        if (hasLocalChanges && hasRemoteChanges) {
            // Changes on both sides leave no safe direction to sync, so nothing is pushed or
            // fetched.
            throw TranslatorException.fail("Unrecoverable error: Subversion repository '%s' and git repository '%s' are out of sync and cannot be synced.", context.getRootDir(), getGitDir());
        }
        if (hasLocalChanges) {
            ErrorLogger.getInstance().warn(locationName + ": There are unpushed commits or new references.");
            push(revisionListener, releasable);
        } else if (hasRemoteChanges) {
            ErrorLogger.getInstance().warn("There are unfetched revisions in Subversion repository.");
            // The listener learns the newest SVN revision before fetching starts.
            revisionListener.onRevision(revisions.lastChanged);
            fetch(revisionListener, releasable);
        } else {
            ErrorLogger.getInstance().warn("Everything is up-to-date.");
        }
        ErrorLogger.getInstance().info("Sync complete for git location %s.", locationName);
    }

    /**
     * The first translation of a location that install has set up; the listener is told of each
     * translated commit.
     */
    public void runWith(final InstallListener listener, Releasable releasable) {
        // Revision numbers are dropped; only translation events reach the install listener, each
        // as a translated commit.
        sync(new RevisionListener() {
            public void onRevision(long revision) {
            }

            public void onNotification(TranslationEvent event) {
                listener.commitTranslated(event);
            }
        }, releasable);
    }

    /**
     * Whether the mirror's svn remote still fetches this location's URL with its layout.
     */
    @SneakyThrows
    boolean matchesLayout(ProcessConfig svnConfig) {
        // Returns false when the mirror has no svn remote; otherwise the remote URL must equal the
        // one createRootMapping would build now, and the branch lists must match element by
        // element in the same order.
        MirrorSession gitRepo = openRepository(RevisionListener.DEFAULT);
        try {
            RemoteConfig remote = gitRepo.getRepository().getRemotes().findRemote(ScmType.SVN);
            return remote != null && remote.getUrl().equals(createRootMapping(gitRepo.getRepository()))
                    && new ArrayList(remote.getRefSpecs().getAllBranches()).equals(new ArrayList(location.getLayout().toLayout().getAllBranches()));
        } finally {
            gitRepo.close();
        }
    }

    /** Checks if there are uncommitted changes in mirror. */
    @SneakyThrows
    public boolean hasLocalChanges() {
        // Local changes mean the commit index built from the mirror's refs differs from what
        // RefCollector gathers for the same layout, that is, commits or refs not yet translated.
        TranslationLayout layout = getLocation().getLayout();
        RefResolver gitRefs = new RefCollector(layout);
        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(RevisionListener.DEFAULT);
            MirrorRepository repository = gitRepo.getRepository();
            return !buildMapping(repository).equals(gitRefs.collectRefs(repository));
        } catch (AppException e) {
            // The message names the git dir so the caller can tell which location failed.
            throw TranslatorException.wrapWithMessage(e, "Failed to detect uncommitted modifications at " + getGitDir());
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    /**
     * Returns both the latest SVN revision and the last revision the mirror fetched; sync compares
     * them to find remote changes.
     */
    @SneakyThrows
    public FetchState getRevisions() {
        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(RevisionListener.DEFAULT);
            RemoteAccess remote = findSvnRemote(gitRepo);
            ErrorLogger.getInstance().info("Checking remote '%s'.", remote.getRemoteRoot());
            long fetchedRevision = remote.getLastFetchedRevision();

            long lastChangedRevision = getLatestRevision(remote);
            FetchState revisions = new FetchState(lastChangedRevision, fetchedRevision);
            ErrorLogger.getInstance().info("Revisions: %s", revisions);
            return revisions;
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    @SneakyThrows
    RemoteAccess findSvnRemote(MirrorSession gitRepo) {
        // Only the remote of SVN type is considered; having none is fatal because nothing can be
        // fetched or pushed.
        RemoteConfig remote = gitRepo.getRepository().getRemotes().findRemote(ScmType.SVN);
        if (remote == null) {
            throw TranslatorException.fail("Unrecoverable error: git repository '%s' has no subversion remote configuration.", getGitDir());
        }
        return gitRepo.getRepository().openRemote(remote);
    }

    @SneakyThrows
    public void fetch(RevisionListener revisionListener, Releasable releasable) {
        // One-element array used as a mutable flag that the fetch listener can set during the run.
        boolean[] runRevertOnError = new boolean[] {false};

        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(revisionListener);
            try {
                setupFetch(gitRepo, releasable, runRevertOnError);
            } finally {
                // Runs in finally so refs already fetched are renamed to their layout names even
                // when the fetch stops with an error.
                updateRefs(gitRepo.getRepository());
            }
        } catch (InsufficientResourcesException e) {
            // A resource shortage is logged here and rethrown as SyncException; other engine
            // errors are only wrapped.
            ErrorLogger.getInstance().error(e);
            throw new SyncException(e, e.getMessage());
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    @SneakyThrows
    private long getLatestRevision(RemoteAccess remote) {
        SVNRepository svnRemote = null;

        try {
            svnRemote = remote.getRepository();
            SVNDirEntry root;
            // An empty path asks for the repository root and -1 for the latest revision; the root
            // entry's revision is the newest revision of the whole repository.
            root = svnRemote.info("", -1);
            if (root == null) {
                // No root entry is treated as an empty repository at revision 0.
                return 0;
            } else {
                return root.getRevision();
            }
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (svnRemote != null) {
                // The SVN session is closed here while the remote access itself stays open.
                svnRemote.closeSession();
            }
        }
    }

    private void setupFetch(MirrorSession gitRepo, Releasable releasable,
                            boolean[] runRevertOnError) {
        FetchCommand task = gitRepo.createFetch(ScmType.SVN);
        task.setRef(null);
        task.setEndRevision(-1);

        task.setListener(new PeriodicFlagListener(this, runRevertOnError));

        // Fetching starts at the start revision stored in the mirror's metadata, which
        // writeMinRevision fills from the location's minimal revision.
        task.setMinRevision(gitRepo.getRepository().getMetadata().getStartRevision());
        task.run(createFetchCallback(releasable));
    }

    private LogCallback createFetchCallback(Releasable releasable) {
        return new FinishingCallback(this, releasable);
    }

    private void updateRefs(MirrorRepository repository) {
        // Old-layout names are written first; updateHeadRefs then moves HEAD and drops refs whose
        // new-layout name is missing.
        mirrorRefs(repository);
        updateHeadRefs(repository);
    }

    private void mirrorRefs(MirrorRepository repository) {
        for (GitRef ref : repository.getRefs()) {
            // Refs with no old-layout counterpart are skipped.
            RefName mapped = location.getLayout().mapRefToOld(ref.getRefName());
            if (mapped == null) continue;
            updateRef(repository, mapped.toGitRef(), ref);
        }
    }

    @SneakyThrows
    private void updateRef(MirrorRepository repository, GitRef ref, GitRef mappedRef) {
        try {
            // Forced update: the old-layout name (the ref argument) is set to whatever the current
            // ref (the mappedRef argument) resolves to, even if that is not a fast-forward.
            RefUpdater.updateRef(
                    repository.getSource(),
                    ref,
                    repository.resolve(mappedRef),
                    true
            );
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void updateHeadRefs(MirrorRepository repository) {
        TranslationLayout layout = location.getLayout();

        // HEAD is read once before the loop; each updateBranch call walks from this same snapshot.
        Ref gitHead = getHeadRef(repository.getRepository());
        for (GitRef ref : repository.getRefs()) {
            if (!layout.hasRef(ref.getRefName())) continue;
            RefName mapped = layout.mapRefToNew(ref.getRefName());
            // Only refs whose new-layout name does not resolve yet are processed; HEAD is
            // redirected first and the old ref is deleted afterwards.
            if (mapped != null && !hasMapping(repository, mapped.toGitRef())) {
                updateBranch(repository, ref, gitHead);
                RefUpdater.deleteRef(repository.getSource(), ref);
            }
        }
    }

    private Ref getHeadRef(Repository repository) {
        try {
            return repository.getRefDatabase().getRef(Constants.HEAD);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    private void updateBranch(MirrorRepository repository, GitRef mirrorRef, Ref headRef) {
        Ref mirror = null;

        // The labelled block lets break ref leave as soon as HEAD has been updated, which here
        // also ends the method.
        ref: {
            try {
                mirror = repository.getRepository().getRef(mirrorRef.getName());
            } catch (IOException e) {
                throw AppException.wrap(e);
            }
            // Missing refs and refs whose final target is not a local branch under refs/heads/
            // leave HEAD untouched.
            if (mirror == null) return;
            String target = mirror.getLeaf().getName();
            if (!target.startsWith(Constants.R_HEADS)) return;

            // Walks HEAD's chain of symbolic refs; when a link points at the branch being removed,
            // that link itself is force-set to the branch's commit. For HEAD to refs/heads/master,
            // HEAD is set directly to master's object.
            while (headRef != null && headRef.isSymbolic()) {
                Ref next = headRef.getTarget();
                if (next == null) return;
                if (target.equals(next.getName())) {
                    RefUpdater.updateRef(repository.getSource(), GitRef.of(headRef.getName()), BlobId.of(mirror.getObjectId()),
                            true);
                    break ref;
                }
                headRef = next;
            }
        }
    }

    private boolean hasMapping(MirrorRepository repository, GitRef ref) {
        // A ref counts as present only if it resolves to an object.
        return repository.resolve(ref) != null;
    }

    @SneakyThrows
    public void push(RevisionListener revisionListener, Releasable releasable) {

        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(revisionListener);
            MirrorRepository repository = gitRepo.getRepository();
            // The builder translates git commits into SVN revisions; it gets the same commit index
            // that hasLocalChanges compares, so only refs outside that index are pushed.
            SyncBuilder to = new SyncBuilder(repository);

            TranslationLayout layout = location.getLayout();
            RefCollector source = new RefCollector(layout);
            NodeIndex idx = buildMapping(repository);

            IdentFormatter formatter = location.getIdentFormatter();
            // The location's force-sync setting is what enables metadata in the builder.
            boolean metaDataEnabled = location.isForceSync();

            to.setFormatter(formatter);
            to.setRefCollector(source);
            to.setNodeIndex(idx);
            to.setFilter(new LayoutFilter(layout));
            to.setLayout(layout);
            to.setMetadataEnabled(metaDataEnabled);
            to.run(createPushCallback(revisionListener, releasable));
        } catch (InsufficientResourcesException e) {
            ErrorLogger.getInstance().error(e);
            throw new SyncException(e, e.getMessage());
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    private LogCallback createPushCallback(RevisionListener revisionListener, Releasable releasable) {
        // The callback reports translated revisions to the listener and receives the releasable.
        return new ChangeListener(this, revisionListener, releasable);
    }

    /**
     * Maps each layout target to the commit its ref points at. Skipped are ignored refs, refs with
     * no target in the layout, refs that do not resolve and refs whose object is not a commit.
     */
    NodeIndex buildMapping(MirrorRepository repository) {
        ObjectDatabase db = repository.getRepository().getObjectDatabase();
        TranslationLayout layout = getLocation().getLayout();

        NodeIndexBuilder builder = new NodeIndexBuilder();
        for (GitRef ref : repository.getRefs()) {
            if (RefCollector.ignoredRefs.contains(ref.getName())) {
                continue;
            }
            GitRefMapping mapping = layout.findTargetByRef(ref.getRefName());
            if (mapping == null) continue;

            BlobId sha1 = repository.resolve(ref);
            if (sha1 == null) {
                continue;
            }
            int type = -1;
            try {
                ObjectLoader loader = db.open(sha1.getObjectId());
                // If the object cannot be opened the error is logged and type stays -1, so the ref
                // is skipped below rather than failing the whole index.
                type = loader.getType();
            } catch (IOException e) {
                ErrorLogger.getInstance().error(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, mapping, sha1);
            }
            if (type != Constants.OBJ_COMMIT) continue;

            builder.add(mapping, sha1);
        }
        return builder.build();
    }

    /** Retrieves remote svn directory revision. */
    @SneakyThrows
    public long getRemoteRevision() {
        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(RevisionListener.DEFAULT);
            return findSvnRemote(gitRepo).getLastFetchedRevision();
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    void installHooks(StorageFormat sink) throws TranslatorException {
        // A null sink falls back to StorageFormat.DEFAULT.
        if (sink == null) {
            sink = StorageFormat.DEFAULT;
        }
        File svnDir = getSvnConfig().getDirectory();
        File gitDir = getGitDir();

        HookInstaller installer = HookInstaller.createForGit(svnDir, gitDir, getOptions().getPlatform());
        // Hook files are gathered from the Subversion repository by the names in its hooks config
        // and installed into the git dir with the location's JVM options.
        installer.installGitHooks(HookFileCollector.collect(svnDir, settings.getHooksConfig().getNames()), location.getJvmOptions(), settings.isSharedRepository());

        // Published only after installGitHooks returns, so a failed install records nothing.
        sink.publish(new HooksInstalled(svnDir, gitDir, getOptions()));

        ErrorLogger.getInstance().info("%s hooks installed.", ProductInfo.getInstance().getName());
    }

    public boolean isRepository() {
        // Returns true only when a repository can be built for the git dir and its object database
        // exists; I/O errors are logged and yield false.
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(getGitDir());
        try {
            builder.setup();
            Repository repository = builder.build();
            try {
                return repository != null && repository.getObjectDatabase().exists();
            } finally {
                if (repository != null) {
                    repository.close();
                }
            }
        } catch (IOException e) {
            ErrorLogger.getInstance().error(e);
        }
        return false;
    }

    @SneakyThrows
    public void createRepository() {
        // mustExist is false so the builder accepts a missing directory; the repository is created
        // only when no object database exists, keeping the data of an existing one.
        RepositoryBuilder builder = createRepositoryBuilder(getGitDir(), false);
        Repository repository = null;
        try {
            repository = builder.build();
            if (!repository.getObjectDatabase().exists()) { // Repository doesn't exist yet.
                repository.create();
            }
            // always bare
            repository.getConfig().setBoolean("core", null, "bare", true);
            repository.getConfig().setBoolean("core", null, "sharedRepository", settings.isSharedRepository());
            repository.getConfig().save();
            // After the mirror is set up, the path encoding and the minimal revision are written
            // into the new repository.
            initMirror();
            writeGitConfig();
            writeMinRevision();
        } catch (IllegalArgumentException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    public void deleteRepository() {
        // Removal is delegated to the options object returned by getOptions.
        getOptions().deleteFiles(true, new File[] {getGitDir()});
    }

    /**
     * The given list is filled in place and returned; null starts a new list. Objects, refs and
     * logs of the git dir are collected, then listSvnFiles appends the svn metadata files.
     */
    public List listGitFiles(List list) {
        if (list == null) {
            list = new ArrayList();
        }
        // Essential repository's metadata files.
        File gitDir = getGitDir();
        File objects = new File(gitDir, "objects");
        File logs = new File(gitDir, "logs");
        File refs = new File(gitDir, "refs");

        FileUtil.collectFiles(objects, 1, false, list);
        FileUtil.collectFiles(refs, -1, false, list);
        FileUtil.collectFiles(logs, -1, true, list);

        listSvnFiles(list);

        return list;
    }

    /**
     * Collects from the svn directory inside the git dir and its refs and logs subdirectories; the
     * list is filled in place, a new one made for null.
     */
    public List listSvnFiles(List list) {
        if (list == null) {
            list = new ArrayList();
        }
        // Essential repository's metadata files.
        File gitDir = getGitDir();
        File svnDir = new File(gitDir, "svn");
        File svnRefs = new File(svnDir, "refs");
        File svnLogs = new File(svnDir, "logs");

        FileUtil.collectFiles(svnDir, 0, false, list);
        FileUtil.collectFiles(svnRefs, -1, true, list);
        FileUtil.collectFiles(svnLogs, -1, true, list);

        return list;
    }


    @SneakyThrows
    MirrorSession openRepository(RevisionListener revisionListener) {
        MirrorSession gitRepo = null;
        try {
            gitRepo = MirrorSession.open(getGitDir(), ConfigKeys.DEFAULT, null);
            // Every session carries a note store tied to this location and the given listener.
            gitRepo.getRepository().setNoteStore(new NoteMetadataStore(gitRepo.getRepository(), this, revisionListener));
            return gitRepo;
        } catch (AppException e) {
            // A session that opened but failed during setup is closed before the error is
            // rethrown, since the caller never receives it.
            if (gitRepo != null) {
                gitRepo.close();
            }
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private static Repository openJGitRepository(File gitDir) {
        // Checked up front so a missing repository yields a plain not-a-Git-repository message
        // instead of a builder error.
        if (RepositoryLayout.findGitDir(gitDir) == null) {
            throw TranslatorException.fail("'%s' is not a Git repository.", gitDir);
        }
        RepositoryBuilder builder = createRepositoryBuilder(gitDir, true);
        try {
            return builder.build();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    public void writeGitConfig() {
        Repository repository = null;
        try {
            // The target comes from the location config, which the public constructor also uses to
            // set the git dir.
            repository = openJGitRepository(location.getGitDir());
            GitConfigWrapper gitConfig = new GitConfigWrapper(repository.getConfig());
            // Reloaded before the change so settings already on disk are kept when the file is
            // saved.
            gitConfig.reload();
            gitConfig.setString("svn", null, "pathnameencoding", location.getPathEncoding());
            gitConfig.save();
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    @SneakyThrows
    private void writeMinRevision() {
        MirrorRepository repository = null;
        try {
            repository = MirrorRepository.open(
                    location.getGitDir(),
                    ConfigKeys.DEFAULT,
                    RepoCheck.DEFAULT
            );

            MetaStore config = repository.getMetadata();
            // Stores the location's minimal revision as the mirror's start revision; setupFetch
            // and checkMinRevisionMatch read it back.
            config.setStartRevision(location.getMinRevision());
            config.save();
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    @SneakyThrows
    private static RepositoryBuilder createRepositoryBuilder(File gitDir,
                                                             boolean mustExist) {
        RepositoryBuilder builder = new RepositoryBuilder();
        builder.setGitDir(gitDir);
        // With mustExist false, setup succeeds for a directory that does not hold a repository
        // yet, as createRepository needs.
        builder.setMustExist(mustExist);
        try {
            builder.setup();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        return builder;
    }

    /**
     * Returns false when the linked Subversion repository cannot be found at all, true when it
     * matches the given one, and throws when the mirror is linked to a different repository.
     */
    boolean checkSvnPath(ProcessConfig svnConfig) throws InvalidRepositoryException {
        File svnDir = svnConfig.getRootDir().getAbsoluteFile();
        File linkedSvnDir = null;
        try {
            // Any failure here, including invalid-repository errors, is read as no link and gives
            // false.
            linkedSvnDir = findSvnRepository().getRootDir().getAbsoluteFile();
        } catch (Throwable e) {
            return false;
        }

        if (linkedSvnDir == null) return true;
        if (!linkedSvnDir.equals(svnDir)) {
            File gitDir = getGitPath().getDirectory();
            throw new InvalidRepositoryException(gitDir,
                    "Invalid svn repository path specified for git repository at %s\nExpected: %s, actual: %s",
                    gitDir, svnDir, linkedSvnDir);
        }
        return true;
    }

    @SneakyThrows
    private ProcessConfig findSvnRepository() {
        File gitDir = getGitDir();

        ProcessConfig svnConfig;
        MirrorSession repository = null;
        try {
            // Only the remotes list is needed, so the session is closed in finally before the
            // config is returned.
            repository = openRepository(RevisionListener.DEFAULT);
            Collection remotes = repository.getRepository().getRemotes().getRemotes();
            // Exactly one remote is required, since one mirror is synced with one Subversion
            // repository.
            if (remotes.size() == 0) {
                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: no svn repository specified");
            } else if (remotes.size() != 1) {
                throw new InvalidRepositoryException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
            }
            RemoteUrl location = ((RemoteConfig) remotes.iterator().next()).getUrl();
            if (location == null) {
                throw new InvalidRepositoryException(gitDir, "Could not find synchronized svn repository for git repository at %s", gitDir);
            }
            // Only file URLs are accepted because the Subversion repository has to be a local
            // directory.
            if (!location.getSvnUrl().getProtocol().startsWith("file")) {
                throw new InvalidRepositoryException(gitDir, "Invalid svn repository path specified: %s", location);
            }
            File localURLPath = toLocalPath(location.getSvnUrl());
            svnConfig = ProcessConfig.forDirectory(localURLPath);
            if (!svnConfig.getRootDir().exists()) {
                throw new InvalidRepositoryException(gitDir, "Non-existent svn repository path specified: '%s'", location.getPath());
            }
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
        return svnConfig;
    }

    @SneakyThrows
    private File toLocalPath(SVNURL url) {
        String host = url.getHost();
        // An empty host or localhost, in any case, counts as local; any other host is allowed only
        // on Windows.
        boolean hasHost = !("".equals(host) || "localhost".equalsIgnoreCase(host));
        if (!SVNFileUtil.isWindows && hasHost) {
            throw new InvalidRepositoryException(getGitDir(), "Local URL '%s' contains unsupported hostname", url.toDecodedString());
        }

        // FSFS.findRepositoryRoot climbs from the decoded URL path to the Subversion repository
        // root, so a URL to a subdirectory still finds the repository.
        String localPath = FSFS.findRepositoryRoot(hasHost ? host : null, SVNEncodingUtil.uriDecode(url.getURIEncodedPath()));
        if (localPath == null) {
            throw new InvalidRepositoryException(getGitDir(), "Failed to find Subversion repository by local URL '%s'", url.toDecodedString());
        }
        // File URLs may write a drive letter with a bar; /C|/repos becomes /C:/repos.
        localPath = localPath.replaceFirst("\\|", "\\:");

        // A URL with a hostname points to a network share on Windows.
        return hasHost ? new File("\\\\" + host, localPath).getAbsoluteFile() : new File(localPath).getAbsoluteFile();
    }

    @SneakyThrows
    public void initMirror() {
        BranchLayout layout = location.getLayout().toLayout();

        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(RevisionListener.DEFAULT);
            // A non-bare repository is refused with a hint, before any mirror configuration is
            // written.
            if (!gitRepo.getRepository().isBare()) {
                throw TranslatorException.fail("Git repository at '%s' is not bare\nRun `git config core.bare=true` on this repository", getGitDir());
            }
            // The svn remote gets the root URL from createRootMapping and the location's branch
            // layout.
            gitRepo.createMirror(createRootMapping(gitRepo.getRepository()), layout, ScmType.SVN);
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    @SneakyThrows
    public void resetPermissions() {
        MirrorSession gitRepo = null;
        try {
            gitRepo = openRepository(RevisionListener.DEFAULT);
            RepositoryFiles.fixPermissions(gitRepo.getRepository().getPaths().getGitDirectory());
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (gitRepo != null) {
                gitRepo.close();
            }
        }
    }

    void verifyMinRevision() {
        checkMinRevisionMatch();
    }

    @SneakyThrows
    private void checkMinRevisionMatch() {
        MirrorRepository repository = null;
        try {
            repository = MirrorRepository.open(getGitDir(), ConfigKeys.DEFAULT,
                    RepoCheck.DEFAULT);
            // Compares the start revision stored in the mirror with the minimal revision in the
            // location config.
            long gitMinRevision = repository.getMetadata().getStartRevision();
            long svnMinRevision = location.getMinRevision();
            // Zero or negative on both sides means no minimum is set, so git -1 and svn 0 pass.
            if (gitMinRevision <= 0 && svnMinRevision <= 0) {
                // No minimal revisions specified.
                return;
            }
            // Otherwise the values must be equal: git 0 with svn 10 fails, as does git 10 with svn
            // 12.
            if (gitMinRevision != svnMinRevision) {
                throw UserHookException.fail("Actual minimal revision of Git repository doesn't match minimal revision specified in SVN repository config file.");
            }
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    void cleanUpRefs() {
        // The migrator rewrites the git dir's refs to the location's current layout.
        LayoutMigrator migrator = new LayoutMigrator(getGitDir(), location.getLayout());
        migrator.migrate();
    }

    void processFile(File path, long revision, FileProcessor processor) throws TranslatorException {
        if (path == null) {
            return;
        }
        // Revision 0 means the path is synced into the git dir by RefSyncer; any other revision
        // hands the file to the processor.
        if (revision == 0) {
            RefSyncer migrator = new RefSyncer();
            migrator.setSource(path);
            migrator.setTargetDir(getGitDir());
            migrator.run();
        } else {
            processor.process(path);
        }
    }

    /**
     * Reports whether the pre-receive or post-receive hook is a managed one; the git hooks are
     * removed before the result is returned.
     */
    public boolean hasHooks() {
        HookInstaller hookInstaller = HookInstaller.createForGit(context.getRootDir(),
                getGitDir(), getOptions().getPlatform());
        boolean hasHooks = hookInstaller.isManagedHook(getGitPath().getPreReceiveHook());
        hasHooks |= hookInstaller.isManagedHook(getGitPath().getPostReceiveHook());
        hookInstaller.removeGitHooks();
        return hasHooks;
    }

    public boolean resetRepository() {
        // Nothing is reset in a directory that is not a repository.
        if (!isRepository()) return false;
        boolean shouldSave = false;
        // The result is true when svn refs or svn metadata were removed; unsetting the path
        // encoding does not affect it.
        shouldSave |= deleteSvnRefs();
        shouldSave |= deleteSvnMetadata();
        unsetPathEncoding();
        return shouldSave;
    }

    @SneakyThrows
    private boolean deleteSvnRefs() {
        Repository repository = openJGitRepository(getGitDir());
        boolean shouldSave = false;
        try {
            Set<String> refs = repository.getAllRefs().keySet();
            for (String refName : refs) {
                // Every ref under refs/svn/ is force-deleted.
                if (refName.startsWith("refs/svn/")) {

                    RefUpdate refUpdate = repository.getRefDatabase().newUpdate(refName, true);
                    refUpdate.setForceUpdate(true);
                    refUpdate.delete();
                    shouldSave |= true;
                }
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            repository.close();
        }

        return shouldSave;
    }

    @SneakyThrows
    private boolean deleteSvnMetadata() {
        MirrorRepository repository = null;
        try {
            repository = MirrorRepository.open(getGitDir(), ConfigKeys.DEFAULT, RepoCheck.DEFAULT);
            File notesDir = repository.getPaths().getMetaRoot();
            // An absent metadata root means there is nothing to remove, reported as false.
            if (!notesDir.exists()) {
                // Metadata already cleaned up.
                return false;
            }
            FileUtil.deleteTree(notesDir);
            return true;
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    @SneakyThrows
    private void unsetPathEncoding() {
        final String svnPathEncoding = "pathnameencoding";
        // The repository is opened only to reach its config; the config object is still used and
        // saved after close.
        Repository repository = openJGitRepository(getGitDir());
        StoredConfig config = repository.getConfig();
        // the config is saved to its file on its own
        repository.close();

        // The whole svn section is removed when path encoding is its only entry.
        Set<String> svnNames = config.getNames("svn", null);
        // With the svn section holding only pathnameencoding or nothing, the whole section is
        // removed; with {pathnameencoding, other} only the key goes.
        boolean singleEntry = svnNames.size() == 0 || (svnNames.size() == 1 && svnNames.iterator().next().equals(svnPathEncoding));
        if (singleEntry) {
            config.unsetSection("svn", null);
        } else {
            config.unset("svn", null, svnPathEncoding);
        }
        try {
            config.save();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private RemoteUrl createRootMapping(MirrorRepository repository) {
        File gitRoot = repository.getPaths().getRootDirectory();
        File svnRoot = getSvnConfig().getRootDir();
        String absGitDir = FileUtil.normalizePath(gitRoot.getAbsolutePath());
        String absSvnDir = FileUtil.normalizePath(svnRoot.getAbsolutePath());

        String rootDir;
        // When one directory contains the other, the mirror stores a relative path between them;
        // otherwise it stores the absolute Subversion path. For /data/git/a and /data/svn/a
        // neither contains the other, so the absolute path is used.
        if (SVNPathUtil.isAncestor(absGitDir, absSvnDir) || SVNPathUtil.isAncestor(absSvnDir, absGitDir)) {
            rootDir = FileUtil.relativePath(absSvnDir, absGitDir);
        } else {
            rootDir = absSvnDir;
        }
        // Normalized paths use '/'; they are converted to the platform separator before building
        // the URL.
        rootDir = rootDir.replace('/',  File.separatorChar);
        String rootPath = location.getRootPath();
        // An empty relative path means both directories are the same, written as ".".
        if (rootDir.length() == 0) rootDir = ".";
        // Null, "." and "/" all mean the repository root and are passed on as null.
        if (rootPath == null || ".".equals(rootPath) || "/".equals(rootPath)) {
            rootPath = null;
        }
        return RootMappings.createUrl(gitRoot, rootDir, rootPath);
    }

    @SneakyThrows
    private void throwBackupError(Throwable cause) {
        if (cause == null) {
            throw TranslatorException.fail("Unable to create backup repository for '%s'.", getGitDir());
        } else {
            throw TranslatorException.wrap(cause, "Unable to create backup repository for '%s': %s.", getGitDir(),
                    cause.getMessage());
        }
    }

    public LocationStateReporter createSyncTask() {
        return new LocationStateReporter(this);
    }

    /**
     * Falls back to the absolute path when canonicalisation throws, so comparisons still work for
     * paths that cannot be resolved.
     */
    private static File toCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }
}
