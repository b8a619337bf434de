/*
 * Manages a Subversion repository directory on disk that is translated to and from Git. Every path
 * comes from a ProcessConfig layout, and a TranslatorContext supplies registry groups, the
 * platform bridge and file deletion. These two fields are the only state the methods share, and
 * settings, metadata and Git roots are rebuilt from the layout on each call. Identity rests on the
 * UUID in db/uuid, which openAndVerify and openInitialized compare against the stored registration
 * before keys are merged in. Other methods create the repository, derive Git roots with unique
 * short names, pick a sync direction, install hooks, and on uninstall remove hooks under a lock
 * before deleting leftover files.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lib.shaded.core.common.errors.FileOperationException;
import lib.shaded.core.common.errors.RepositoryAccessException;
import shared.lib.core.base.repo.RepositoryLocation;
import app.rebase.RefName;
import org.tmatesoft.translator.util.FileUtil;
import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.commands.BinaryInstallation;
import org.tmatesoft.translator.commands.CloneCommand;
import org.tmatesoft.translator.commands.HookFileCollector;
import org.tmatesoft.translator.commands.InstallListener;
import org.tmatesoft.translator.commands.RepositoryCommand;
import org.tmatesoft.translator.commands.Relocator;
import org.tmatesoft.translator.commands.ReportListener;
import org.tmatesoft.translator.commands.RevisionNotifier;
import org.tmatesoft.translator.commands.UninstallListener;
import org.tmatesoft.translator.commands.VersionMarker;
import org.tmatesoft.translator.commands.events.FileCreatedEvent;
import org.tmatesoft.translator.commands.events.FileInitializedEvent;
import org.tmatesoft.translator.commands.events.FileRenamedEvent;
import org.tmatesoft.translator.commands.events.HookInstalledEvent;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocations;
import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.license.LicenseBuilder;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.registry.GroupMembers;
import org.tmatesoft.translator.registry.RegistryGroup;
import org.tmatesoft.translator.util.GitDirectories;
import org.tmatesoft.translator.util.GitRepositoryException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.UserHookException;

/**
 * Abstraction of a Subversion repository under translation.
 */
public class TranslationRepository {

    /**
     * Short name of a translation root related to a root Git repository.
     */
    public static final String DEFAULT_NAME = "default";
    
    /**
     * Prefix of all refs transferred from Subversion to a Git repository.
     */
    public static final String SVN_REF_PREFIX = "refs/svn/";

    /**
     * Upper bound on the numeric suffixes pickShortName tries. With the bound at 100, the name
     * "lib" can become "lib1" through "lib100" before the call fails.
     */
    private static final int MAX_SHORT_NAME_ATTEMPTS = 100;
    /**
     * Resolved against the repository root by readUuid. The trimmed contents of this file seed the
     * RepositoryId used as the repository signature.
     */
    private static final String UUID_FILE_PATH = "db/uuid";
    
    static {
        // Registers SVNKit's local filesystem access. Every SVNRepositoryFactory.create call on a
        // SVNURL.fromFile URL in this class depends on it. The static block runs once, when the
        // class is loaded.
        FSRepositoryFactory.setup();
        // This is a static SVNKit setting, so it applies to every commit made in the JVM and not
        // only to this repository.
        FSCommitter.setAutoUnlock(true);
    }
    
    public static TranslationRepository open(File rootDir) {
        // Uses the process-wide context instance.
        return open(rootDir, TranslatorContext.getInstance());
    }

    public static TranslationRepository open(File rootDir, TranslatorContext cleaner) {
        // Derives the whole layout from the root directory alone.
        return open(ProcessConfig.forDirectory(rootDir), cleaner);
    }

    public static TranslationRepository open(ProcessConfig layout, TranslatorContext cleaner) {
        return new TranslationRepository(layout, cleaner);
    }
    
    /**
     * Source of every file and directory path this class reads, writes or deletes.
     */
    private final ProcessConfig layout;
    /**
     * Supplies registry groups, the platform bridge and version markers, and performs the
     * recursive deletions in cleanupTemp and deleteRepositoryFiles.
     */
    private final TranslatorContext cleaner;
    
    private TranslationRepository(ProcessConfig layout, TranslatorContext cleaner) {
        this.cleaner = cleaner;
        this.layout = layout;
    }
    
    public ProcessConfig getLayout() {
        return layout;
    }
    
    public TranslatorContext getCleaner() {
        return cleaner;
    }
    
    public File getRootDir() {
        return getLayout().getRootDir();
    }

    /**
     * The registration store is loaded from the layout's info file. A store with no repository id
     * is not yet bound and is returned unchecked. A bound store must equal the signature read from
     * db/uuid. A mismatch means the info file belongs to another repository and raises a
     * UserHookException. getRepositorySignature is reached only in the bound case, so an
     * unreadable UUID fails only then.
     */
    public RegistrationStore openAndVerify() throws TranslatorException {
        RegistrationStore config = RegistrationStore.open(layout.getInfoFile(), null);
        config.load();
        
        RepositoryId signature = config.getRepositoryId();
        
        if (signature == null) {
            return config;
        }
        
        if (!signature.equals(getRepositorySignature())) {
            throw UserHookException.create("Repository signature mismatch at '%s'", getRootDir());
        }
        
        return config;
    }

    /**
     * Completes a verified registration store: stores the signature if missing, drops an active
     * key the store no longer has, pulls keys from the registry groups when none is active, and
     * always saves.
     */
    public RegistrationStore openInitialized() throws TranslatorException {
        // Verification runs before anything is written, so a store bound to a different repository
        // fails here and is never saved.
        RegistrationStore config = openAndVerify();
        RepositoryId signature = config.getRepositoryId();
        
        if (signature == null) {
            // First binding: the signature from db/uuid is written into the store and then used
            // for the group lookups below.
            signature = getRepositorySignature();
            config.setRepositoryId(signature);
        }
        
        String branchName = config.getInstalledKeyId();
        
        // A stale active key is cleared so that the block below fetches keys and picks the
        // default key again.
        if (branchName != null && !config.hasKey(branchName)) {
            config.setInstalledKeyId((String) null);
        }
        
        // Example: a store whose active key "k1" was deleted reaches this point with no active
        // key. Keys are merged in from the registry groups, and the store's default key becomes
        // the active one.
        if (config.getInstalledKeyId() == null) {
            fetchMissingRefs(signature, config);
            config.setInstalledKeyId(config.getDefaultKeyId());
        }
        
        // The store is saved even when nothing above changed it.
        config.save();
        
        return config;
    }

    /**
     * Copies key ids from the registry groups' stores into config, each group looked up by the
     * same repository signature. Example: default group D, bound group B and store groups [G1, G2]
     * give the order D, B, G2, G1. If B equals D, the set keeps D once, in first place. If D and
     * G2 both know key "x", D's values are copied.
     */
    private void fetchMissingRefs(RepositoryId signature, RegistrationStore config) throws TranslatorException {
        List<RegistryGroup> rules = config.getRegistryGroups();
        // Insertion order sets precedence in the loop below: the default group, then the bound
        // group, then the store's groups from last to first.
        Set<RegistryGroup> currentRules = new LinkedHashSet<RegistryGroup>();
        
        currentRules.add(getCleaner().getDefaultGroup());
        
        RegistryGroup boundRule = getCleaner().getTargetGroup();
        
        if (boundRule != null) {
            currentRules.add(boundRule);
        }
        
        // Walking backwards puts later groups ahead of earlier ones, so a later group supplies a
        // key before an earlier group can.
        for (int i = rules.size() - 1; i >= 0; i--) {
            RegistryGroup rule = rules.get(i);
            if (!currentRules.contains(rule)) {
                currentRules.add(rule);
            }
        }
        
        for (RegistryGroup rule : currentRules) {
            // Each group resolves to its own store for this signature, and that store is loaded
            // fresh before its keys are read.
            GroupMembers context = getCleaner().getMembers(rule);
            RegistrationStore lookupConfig = context.getRepositoryStore(signature);
            
            lookupConfig.load();
            
            for (String branchName : lookupConfig.getKeyIds()) {
                // A key already present is never overwritten, so the first group in order that
                // knows a key supplies its values.
                if (!config.hasKey(branchName)) {
                    config.copyKey(lookupConfig, branchName);
                }
            }
        }
    }

    public TranslatorSettings openSvnWriter() {
        // Settings are loaded anew on each call. Nothing is cached on this object.
        TranslatorSettings settings = TranslatorSettings.forProject(layout);
        settings.loadConfig();
        
        return settings;
    }

    public LogLocation getMetadata() {
        // Built from the layout each time, so later edits to the configuration are visible to the
        // next call.
        return LogLocations.of(layout);
    }

    public List<GitLocation> getGitRoots() {
        // Fresh metadata on every call, so the roots always follow the current configuration.
        return listRoots(getMetadata());
    }

    public List<GitLocation> listRoots(LogLocation metadata) {
        List<GitLocation> roots = new ArrayList<GitLocation>(metadata.getRoots().size());
        
        for (LocationConfig root : metadata.getRoots()) {
            // Each root keeps a reference back to this repository and to the metadata it was built
            // from.
            roots.add(new GitLocation(this, metadata, root));
        }
        
        // Each call builds new GitLocation objects; the returned list cannot be modified.
        return Collections.unmodifiableList(roots);
    }

    /**
     * Returns <code>true</code> if the repository location already exists and is not empty.
     */
    public boolean isPopulated() {
        File rootDir = getRootDir();
        // An existing but empty directory counts as unpopulated, which lets create initialize a
        // repository inside a pre-made folder.
        return rootDir.exists() && FileUtil.listFiles(rootDir).length != 0;
    }

    /**
     * Returns <code>true</code> if the repository location is a valid Subversion repository.
     */
    public boolean isSvnRepository() {
        // A directory counts only if an SVNKit session over its file URL passes testConnection.
        // Any SVNException is logged and turns into false.
        File rootDir = getRootDir();
        
        if (!rootDir.isDirectory()) {
            return false;
        }
        
        try {
            SVNRepository repository = SVNRepositoryFactory.create(SVNURL.fromFile(rootDir));
            try {
                repository.testConnection();
            } finally {
                // The session is closed whether or not the connection test succeeds.
                repository.closeSession();
            }
            return true;
        } catch (SVNException e) {
            // Not a Subversion repository apparently     
            ErrorLogger.getInstance().log(e);
            return false;
        }
    }

    @SneakyThrows
    public void create(StorageFormat target) {
        // A null format falls back to the default, so the publish calls below never run on null.
        target = target != null ? target : StorageFormat.DEFAULT;
        File rootDir = getRootDir();

        if (!rootDir.exists()) {
            FileUtil.mkdirs(rootDir);
            
            // The creation event is published only when this call made the directory.
            target.publish(new FileCreatedEvent(rootDir));
        }

        // Existing foreign content is refused. An existing Subversion repository passes through
        // this check and the next one untouched. Each isSvnRepository call opens and closes its
        // own session.
        if (isPopulated() && !isSvnRepository()) {
            throw UsageException.create("'%s' directory already exists and it is not a Subversion repository.", rootDir);
        }

        // Example: a missing directory is created, is then empty, fails the repository test, and
        // gets a new repository plus an initialization event.
        if (!isSvnRepository()) {
            createLocalRepository();
            
            target.publish(new FileInitializedEvent(rootDir));
        }
    }

    @SneakyThrows
    void createLocalRepository() {
        File localRoot = getRootDir();
        File tempRepository = null;
        
        try {
            tempRepository = SVNFileUtil.createTempDirectory(ProductInfo.getInstance().getTempDir());
            
            SVNRepositoryFactory.createLocalRepository(tempRepository, false, true);
            SVNFileUtil.copy(tempRepository, localRoot, false, false);
        } catch (SVNException e) {
            throw TranslatorException.create(e);
        } finally {
            SVNFileUtil.deleteAll(tempRepository, true);
        }
    }

    public boolean hasPrimaryFile() {
        return layout.getPrimaryFile().isFile();
    }

    public boolean hasSecondaryFile() {
        return layout.getSecondaryFile().isFile();
    }
    
    public boolean hasTertiaryFile() {
        return layout.getTertiaryFile().isFile();
    }
    
    @SneakyThrows
    long checkMinimalRevision(long revision) {
        if (revision <= 0) {
            return -1;
        }
        
        SVNRepository repository = null;
        
        try {
            repository = SVNRepositoryFactory.create(SVNURL.fromFile(getRootDir()));
            long latestRevision = repository.getLatestRevision();
            
            if (latestRevision < revision) {
                throw UserHookException.create("Minimal revision %s exceeds the latest repository revision %s.", revision, latestRevision);
            }

            return revision;
        } catch (SVNException e) {
            throw TranslatorException.create(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @SneakyThrows
    List buildTranslationRoots(ReportListener reportListener, Releasable closeable) {
        reportListener.onFinish();

        // Collected here so the finally block can hand the listener whatever was built before a
        // failure.
        List paths = new ArrayList();
        
        try {
            RepositoryLocation remoteLayout = RepositoryLocation.open(getRootDir());
            BranchLayoutFinder finder = BranchLayoutFinder.create(remoteLayout, closeable);
            
            List pathSpecs = finder.getPaths();
            
            if (pathSpecs.size() == 1) {
                paths.add(new HookLocation(this, DEFAULT_NAME, ".git", (RepositoryPathSpec) pathSpecs.get(0)));
            } else {
                // Shared across the loop so pickShortName can see every name already taken by an
                // earlier path.
                Set names = new HashSet();
                
                for (Iterator i = pathSpecs.iterator(); i.hasNext();) {
                    RepositoryPathSpec pathSpec = (RepositoryPathSpec) i.next();
                    
                    String fullPath = pathSpec.getPath();
                    String shortName = pickShortName(names, fullPath);
                    String gitPath = "git/" + shortName + ".git";
                    
                    paths.add(new HookLocation(this, shortName, gitPath, pathSpec));
                }
            }            
        } catch (RepositoryAccessException e) {
            throw TranslatorException.create(e);
        } finally {
            // Runs on failure too, so the listener always gets a read-only view of the roots built
            // so far.
            reportListener.addPaths(Collections.unmodifiableList(paths));
        }
        
        return paths;
    }

    /**
     * Turns backslashes into slashes and strips at most one leading and one trailing slash. An
     * empty result becomes "default". The chosen name is added to names so later calls avoid it.
     * Example: "\\proj\\" becomes "proj", and "/" becomes "default". Note that "//a" only loses
     * one slash and becomes "/a".
     */
    private static String pickShortName(Set names, String path) throws TranslatorException {
        String shortName = path.replace('\\', '/');
        
        if (shortName.startsWith("/")) {
            shortName = shortName.substring("/".length());
        }

        if (shortName.endsWith("/")) {
            shortName = shortName.substring(0, shortName.length() - "/".length());
        }
        
        if ("".equals(shortName)) {
            shortName = DEFAULT_NAME;
        }
        
        if (!names.contains(shortName)) {
            names.add(shortName);
            return shortName;
        }
        
        // Numeric suffixes are tried in order starting from 1. The first unused candidate is taken
        // and recorded.
        for (int i = 1; i <= MAX_SHORT_NAME_ATTEMPTS; i++) {
            String candidate = shortName + i;
            
            if (!names.contains(candidate)) {
                names.add(candidate);
                return candidate;
            }
        }
        
        // Reached only after all suffixes 1 through MAX_SHORT_NAME_ATTEMPTS are taken.
        throw UserHookException.create("Unable to pick a short name for translation root '%s', all short names are occupied (there're too many Git " +
                "repositories).", path);
    }

    public void resetCache() {
        // Overwrites the format file with the default format, whatever it held before.
        RepositoryFormat.DEFAULT.write(layout.getFormatFile());
    }

    public RepositoryFormat getCache() {
        // Reads the format file on each call.
        return RepositoryFormat.read(layout.getFormatFile());
    }

    public boolean isLayoutDirectory() {
        return layout.getSourceDir().isDirectory();
    }
    
    /**
     * Runs a Relocator configured from the layout, with the source directory as its source and the
     * backup directory as its target.
     */
    public void relocate() throws TranslatorException {
        File source = layout.getSourceDir();
        File target = layout.getBackupDir();
        
        Relocator relocator = createRelocator();
        
        relocator.setSource(source);
        relocator.setTarget(target);
        
        relocator.execute();
    }

    public void updateAllRoots() {
        for (GitLocation gitRoot : getGitRoots()) {
            // Each root clears its refs in turn, using roots rebuilt from the current metadata.
            gitRoot.cleanUpRefs();
        }
    }

    public ProductInfo getSyncLock() {
        return ProductInfo.loadFrom(layout.getGitDir());
    }

    public RepositoryConfigurer newRepositoryConfigurer() {
        return new RepositoryConfigurer(this);
    }

    public RepositoryInstaller newRepositoryInstaller() {
        return new RepositoryInstaller(this);
    }

    public SyncContext getBridge() {
        return SyncContext.create(this, getMetadata());
    }

    public LogPathFilter newLogPathFilter() {
        return new LogPathFilter(this);
    }

    /**
     * Notifies only when the configured hook target resolves to this layout's Git directory and
     * the running context has a version marker that matches the target. Otherwise the call returns
     * without notifying.
     */
    void notifyRevisionChange(RevisionNotifier changeNotifier) {
        LogLocation metadata = getMetadata();
        File target = metadata.getTarget().resolveIn(getRootDir());
        
        // A target that does not resolve ends the call silently.
        if (target == null) {
            return;
        }
        
        File gitLocation = layout.getGitDir();
        
        // Absolute paths are compared so that relative and absolute spellings of the same
        // directory match. Symbolic links are not resolved by getAbsolutePath.
        if (!gitLocation.getAbsolutePath().equals(target.getAbsolutePath())) {
            return;
        }
        
        VersionMarker marker = VersionMarker.of(cleaner);
        
        boolean markerExists = marker != null;
     
        if (!markerExists) {
            return;
        }
        
        VersionMarker targetMarker = VersionMarker.of(target);
        boolean targetExists = targetMarker != null;
        
        ProductInfo version = marker.getVersion();
        ProductInfo targetVersion = targetMarker == null ? null : targetMarker.getVersion();
        
        if (!marker.matches(target)) {
            return;
        }
        
        // Example: a target marker at an older version than the running one calls notifyMerge with
        // the old and new versions. A missing target marker, or one at the same or a newer
        // version, calls notifyChange.
        if (targetVersion != null && targetVersion.isOlderThan(version) && targetExists) {
            changeNotifier.notifyMerge(targetVersion, version);
        } else {
            changeNotifier.notifyChange(version);
        }
    }

    public void cleanupTemp(StorageFormat target) {
        // A null format falls back to the default.
        target = target == null ? StorageFormat.DEFAULT : target;
        
        File dir = layout.getNativeDir();
        
        // The native directory and its jna subdirectory are registered with the format before the
        // native directory is deleted.
        target.addFile(dir);
        target.addFile(new File(dir, "jna"));
        
        cleaner.deleteFiles(true, new File[] {dir});
    }

    /**
     * Order matters here. The jar is installed into the resolved hook target when the context has
     * binaries. Hook files are then collected, hooks and hook specs are installed with the same
     * JVM options and mirror flag, and only then is the installed event published.
     */
    void installSvnHooks(StorageFormat target) throws TranslatorException {
        LogLocation metadata = getMetadata();
        boolean mirror = metadata.isMirror();
        
        String location = metadata.getTarget().getName();
        // The hooks run the program's jar as copied into the repository.
        BinaryInstallation binaries = BinaryInstallation.fromContext(cleaner);
        if (binaries != null) {
            binaries.installIfNeeded(metadata.getTarget().resolveIn(getRootDir()));
        }
        HookFileCollector source = HookFileCollector.create(getRootDir(), location);
        
        HookInstaller installer = HookInstaller.createForSvn(getRootDir(), cleaner.getBridge());
        
        installer.installSvnHooks(source, metadata.getJvmOptions(), mirror);
        installer.installSvnHookSpecs(source, metadata.getJvmOptions(), metadata.getHookSpecs(), mirror);
        
        target.publish(new HookInstalledEvent(getRootDir(), cleaner));
    }

    @SneakyThrows
    public long getLatestRevision() {
        try {
            SVNURL url = SVNURL.fromFile(getRootDir());
            SVNRepository repo = SVNRepositoryFactory.create(url);
            try {
                return repo.getLatestRevision();
            } finally {
                repo.closeSession();
            }
        } catch (SVNException e) {
            throw TranslatorException.create(e);
        }
    }

    /**
     * Explicit arguments decide first. A given latest Subversion repository means GIT_TO_SVN, and
     * preferSvn means SVN_TO_GIT. Otherwise the Git roots are checked in order, and the first
     * existing repository that has revisions or local changes decides. If no root decides, the
     * result is SVN_TO_GIT.
     */
    Direction detectSyncDirection(File latestSvnRepo, long minRevision, boolean preferSvn) throws TranslatorException {
        if (latestSvnRepo != null) {
            return Direction.GIT_TO_SVN;
        } else if (preferSvn) {
            return Direction.SVN_TO_GIT;
        }
        
        for (GitLocation gitRoot : getGitRoots()) {
            boolean hasRevisions;
            boolean hasChanges;
            
            File gitDir = gitRoot.getGitDir();
            
            // A root that is not yet a repository is skipped when its path is missing or empty. A
            // path held by a file, or a non-empty directory that is not a bare repository, cannot
            // host a new repository and raises an error.
            if (!gitRoot.isRepository()) {
                if (gitDir.isFile()) {
                    throw GitRepositoryException.create("Wrong Git repository path is specified in '%s'.", getLayout().getPrimaryFile());
                } else if (gitDir.isDirectory() && !GitDirectories.isBareOrEmpty(gitDir)) {
                    throw GitRepositoryException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", 
                            gitDir);
                }
                
                continue;
            }
            
            try {
                hasRevisions = gitRoot.getRevisions().hasRevisions();
            } catch (Throwable e) {
                // Any failure while reading revisions falls back to the minimum revision. Example:
                // minRevision 5 counts as having revisions, and 0 counts as having none.
                hasRevisions = minRevision > 0;
            }
            
            hasChanges = gitRoot.hasLocalChanges();

            // When both sides hold data, synchronization is refused, and the message names the
            // install command with the rebuild option.
            if (hasRevisions & hasChanges) {
                throw UserHookException.create("Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\n" +
                        "Run the following command to rebuild Git repositories from scratch:\n\t%s install --%s %s", 
                        getRootDir(), gitRoot.getGitDir(), ProductInfo.getInstance().getCommandName(), CloneCommand.rebuildOption.getName(), getRootDir());
            } else if (hasRevisions) {
                return Direction.SVN_TO_GIT;
            } else if (hasChanges) {
                return Direction.GIT_TO_SVN;
            }
        }
        
        return Direction.SVN_TO_GIT;
    }

    @SneakyThrows
    long countGitCommits(File location) {
        RepositoryLayout layout = RepositoryLayout.open(location);
        
        RepositoryBuilder builder = new RepositoryBuilder();
        
        builder.setGitDir(layout.getDirectory());
        
        try {
            builder.setup();
        } catch (IllegalArgumentException e) {
            throw TranslatorException.create(e);
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }

        Repository repository;
        
        try {
            repository = builder.build();
        } catch (IOException e) {
            throw TranslatorException.create(e);
        }
        
        long count = 0;
        
        try {
            RevWalk walk = new RevWalk(repository);
            
            for (Iterator heads = repository.getAllRefs().values().iterator(); heads.hasNext();) {
                Ref head = (Ref) heads.next();
                
                // Follows symbolic refs to their final target. In JGit a non-symbolic ref returns
                // itself from getTarget, which ends the loop.
                while (head != null && head.getTarget() != head) {
                    head = head.getTarget();
                }
                
                if (head == null || head.getName() == null) {
                    continue;
                }
                
                RefName branch = RefName.parse(head.getName());
                
                if (branch.isBranch() || branch.isTag()) {
                    try {
                        // A ref whose object cannot be parsed as a commit is logged and left out
                        // of the count. It does not fail the walk.
                        walk.markStart(walk.parseCommit(head.getObjectId()));
                    } catch (Throwable e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }
            }

            try {
                while (walk.next() != null) {
                    count++;
                }
            } catch (MissingObjectException e) {
                throw TranslatorException.create(e);
            } catch (IncorrectObjectTypeException e) {
                throw TranslatorException.create(e);
            } catch (IOException e) {
                throw TranslatorException.create(e);
            } finally {
                // The walk is released before the repository is closed in the outer finally block.
                walk.release();
            }
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
        
        return count;
    }


    /**
     * Gathers Subversion directories that a commit would write but that lack write permission,
     * then adds whatever each Git root reports. The elapsed time is logged.
     */
    public List getNonWritableSvnFiles() {
        long start = System.currentTimeMillis();
        List result = new ArrayList();
        addRevisionFiles(result);
        for (GitLocation gitRoot : getGitRoots()) {
            gitRoot.listGitFiles(result);
        }
        long stop = System.currentTimeMillis();
        ErrorLogger.getInstance().log("Non writable svn files lookup took %s milliseconds", stop - start);
        return Collections.unmodifiableList(result);
    }

    /**
     * Checks the parent directories of the next revision file and the next revision-properties
     * file, plus the db revs directory and the revision-properties root. A null list is replaced
     * by a new one, and the list is returned. If the youngest revision cannot be read, revision 0
     * is used.
     */
    private List addRevisionFiles(List result) {
        if (result == null) {
            result = new ArrayList();
        }
        
        File repositoryDir = layout.getRootDir();
        
        FSFS fs = new FSFS(repositoryDir);
        
        long revision = 0;
        
        try {
            revision = fs.getYoungestRevision();
        } catch (SVNException e) {
            // Fall back to revision 0
            ErrorLogger.getInstance().log(e);
        }
        
        File revsDir = fs.getNewRevisionFile(revision).getParentFile();
        
        if (!isWritableDir(revsDir)) {
            result.add(revsDir);
        }
        
        File rprsDir = fs.getNewRevisionPropertiesFile(revision).getParentFile();
        
        if (!isWritableDir(rprsDir)) {
            result.add(rprsDir);
        }
        
        File dbrsDir = fs.getDBRevsDir();
        
        if (!isWritableDir(dbrsDir)) {
            result.add(dbrsDir);
        }
        
        File dprsDir = fs.getRevisionPropertiesRoot();
        
        if (!isWritableDir(dprsDir)) {
            result.add(dprsDir);
        }
        
        return result;
    }

    public List getNonWritableGitFiles() {
        long start = System.currentTimeMillis();
        List result = new ArrayList();
        LogLocation metadata;
        try {
            // getMetadata() may fail with an undeclared TranslatorException
            if (false) {
                // The unreachable throw makes the compiler accept the catch below, since Java
                // rejects catching a checked exception that the try block cannot throw.
                throw (TranslatorException) null;
            }
            metadata = getMetadata();
        } catch (TranslatorException e) {
            // If metadata cannot be built, the call reports nothing instead of failing.
            return Collections.emptyList();
        }
        for (LocationConfig root : metadata.getRoots()) {
            GitLocation gitRepo = new GitLocation(this, metadata, root);
            gitRepo.listGitFiles(result);
        }
        long stop = System.currentTimeMillis();
        ErrorLogger.getInstance().log("Non writable git files lookup took %s milliseconds", stop - start);
        return Collections.unmodifiableList(result);
    }

    /**
     * Only an existing directory without write permission counts as not writable. A null path, a
     * missing path or a regular file all count as writable.
     */
    private static boolean isWritableDir(File dir) {
        if (dir == null) {
            return true;
        }
        if (dir.isDirectory() && !dir.canWrite()) {
            return false;
        }
        return true;
    }

    /**
     * Deletes in two batches. The first holds the staging, lock and cache directories, plus the
     * backup directory when it exists, all passed with the true flag. The second holds log
     * locations, the hook target, its pid lock file and the target's parent directory, passed with
     * the false flag. Within that batch, the files come before their parent directory.
     */
    public void deleteRepositoryFiles() {
        List targets = new ArrayList();
        
        targets.add(layout.getStagingDir());
        targets.add(layout.getLockDir());
        targets.add(layout.getCacheDir());
        
        File backupDir = layout.getBackupDir();
        
        if (backupDir.exists()) {
            targets.add(backupDir);
        }
        
        cleaner.deleteFiles(true, (File[]) targets.toArray(new File[targets.size()]));
        
        LogLocation metadata = getMetadata();
        List hooks = new ArrayList();
        
        hooks.add(metadata.getLogDir());
        hooks.add(metadata.getLogFile().getParentFile());
        
        File svnHook = metadata.getTarget().getFile();
        
        if (svnHook.exists()) {
            hooks.add(svnHook);
        }
        
        // The pid lock file path is derived from the hook target file.
        File pidFile = PidFile.deriveLockFile(svnHook);
        
        if (pidFile.exists()) {
            hooks.add(pidFile);
        }
        
        hooks.add(svnHook.getParentFile());
        
        cleaner.deleteFiles(false, (File[]) hooks.toArray(new File[hooks.size()]));
    }

    /**
     * Requires an existing Subversion repository. When the secondary file exists, metadata and the
     * lock come from it. When only the primary file exists, they come from the project settings.
     * With neither file there is no lock, and the roots report is skipped. Stale files are removed
     * only with deleteAll, after the lock is released. The listener then hears whether anything
     * changed.
     */
    public void uninstall(boolean deleteAll, UninstallListener target) throws TranslatorException {
        target = target == null ? UninstallListener.NO_OP : target;
        
        if (!isSvnRepository()) {
            throw UsageException.create("'%s' is not a Subversion repository.", getRootDir());
        }
        
        LogLocation metadata = null;
        RepositoryLock lock = null;
        
        if (hasSecondaryFile()) {
            metadata = getMetadata();
            
            lock = RepositoryLock.acquire(this, RepositoryLock.timeoutHandler);
        } else if (hasPrimaryFile()) {
            metadata = LogLocations.of(TranslatorSettings.forProject(layout));
            
            lock = RepositoryLock.acquire(this, metadata, RepositoryLock.timeoutHandler);
        }
        
        boolean changes = false;
        
        try {
            writeRootsReport(metadata, deleteAll, target);
            // A compound |= always evaluates its right side, so hook removal and side-file
            // deletion both run even after an earlier step reported a change.
            changes |= removeSvnHooks();
            changes |= deleteSideFiles();
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        
        if (deleteAll) {
            changes |= deleteStaleFiles(metadata);
        }
        
        if (changes) {
            target.reportSubversionRemoved();
        } else {
            target.reportSubversionAlreadyRemoved();
        }
    }
    
    /**
     * Each deletion failure is only logged. The result is true if at least one item was removed.
     * The backup directory is removed recursively, and any exception there is swallowed.
     */
    private boolean deleteStaleFiles(LogLocation metadata) {
        boolean removed = false;
        
        removed |= deleteFile(getLayout().getFormatFile());
        removed |= deleteFile(getLayout().getPlatformBackupDir(getCleaner().getBridge()));
        
        if (metadata != null) {
            removed |= deleteFile(metadata.getLogFile());
            removed |= deleteFile(metadata.getTarget().getFile());
            removed |= deleteFile(PidFile.deriveLockFile(metadata.getTarget().getFile()));
        }
        
        removed |= deleteFile(getLayout().getSecondaryFile());
        removed |= deleteFile(getLayout().getPrimaryFile());
        removed |= deleteFileLenient(getLayout().getBackupDir());
        
        return removed;
    }

    private boolean removeSvnHooks() {
        HookInstaller hooks = HookInstaller.createForSvn(getRootDir(), getCleaner().getBridge());
        
        // Checked before removal, because the result reports whether a managed pre-commit hook
        // existed. The outcome of deleting the backup directory below is not counted.
        boolean hadHooks = hooks.isManagedHook(getLayout().getPreCommitHook(getCleaner().getBridge()));
        
        hooks.removeSvnHooks();
        
        deleteFile(getLayout().getPlatformBackupDir(getCleaner().getBridge()));
        
        return hadHooks;
    }

    private boolean deleteSideFiles() {
        // All three deletions are stored before the || so each one always runs. A failure to
        // delete the tertiary or secondary file throws a UserHookException.
        boolean removedTertiary = deleteTertiaryFile();
        boolean removedSecondary = deleteSecondaryFile();
        boolean removedMeta = deleteMetaDirectory();
        
        return removedTertiary || removedSecondary || removedMeta;
    }

    /**
     * Without metadata, the listener is only warned. Otherwise each root counts as removed when it
     * has hooks, or when deleteAll is set and resetRepository returns true. resetRepository is
     * called only under deleteAll.
     */
    private void writeRootsReport(LogLocation metadata, boolean deleteAll, UninstallListener target) {
        if (metadata == null) {
            target.warnSkipped();            
            return;
        }
        
        target.endReport();
        
        for (GitLocation gitRoot : listRoots(metadata)) {
            boolean removed = false;
            
            removed |= gitRoot.hasHooks();
            
            if (deleteAll) {
                removed |= gitRoot.resetRepository();
            }
            
            if (removed) {
                target.addRemoved(gitRoot.getGitPath());
            } else {
                target.addAlreadyRemoved(gitRoot.getGitPath());
            }            
        }
                
        target.reportRemoved();
    }

    /**
     * Returns true only when the file existed and was deleted. A failed deletion is logged and
     * reported as false.
     */
    private boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            try {
                FileUtil.deleteFile(file);
                return true;
            } catch (FileOperationException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        
        return false;
    }
    
    /**
     * Recursive, and catches any Exception instead of only file-operation failures.
     */
    private boolean deleteFileLenient(File file) {
        if (file != null && file.exists()) {
            try {
                FileUtil.deleteRecursively(file);
                return true;
            } catch (Exception e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        
        return false;
    }

    @SneakyThrows
    public void replaceRepository(StorageFormat target) {
        verifyTargetRoots();
        
        File secondary = layout.getSecondaryFile();
        
        target.addFile(layout.getBackupDir());
        target.addFile(layout.getMetaFile());
        
        try {            
            if (secondary.exists()) {
                backupSecondaryFile(target);
            }
            
            FileUtil.copy(layout.getPrimaryFile(), layout.getSecondaryFile());
            
            target.publish(new FileCreatedEvent(layout.getSecondaryFile()));
        } catch (FileOperationException e) {
            throw TranslatorException.create(e);
        }
    }

    private void verifyTargetRoots() throws TranslatorException {
        // Roots come from the project settings and not from the current metadata. Each root gets
        // the same path checks as in detectSyncDirection and is then validated against the
        // youngest revision.
        LogLocation targetLocation = LogLocations.of(TranslatorSettings.forProject(layout));
        long youngestRevision = getLatestRevision();
        List<GitLocation> gitRoots = listRoots(targetLocation);

        for (GitLocation gitRoot : gitRoots) {
            if (!gitRoot.isRepository()) {
                File gitDir = gitRoot.getGitDir();
                
                if (gitDir.isFile()) {
                    throw GitRepositoryException.create("Wrong Git repository path is specified in '%s'.", getLayout().getPrimaryFile());
                } else if (gitDir.isDirectory() && !GitDirectories.isBareOrEmpty(gitDir)) {
                    throw GitRepositoryException.create("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", 
                            gitDir);
                }
            }
            
            gitRoot.validate(youngestRevision);
        }
    }

    @SneakyThrows
    private void backupSecondaryFile(StorageFormat target) {
        File secondary = layout.getSecondaryFile();
        // The backup sits beside the secondary file and has ".backup" appended to its full name,
        // so "a.conf" becomes "a.conf.backup".
        File backup = new File(secondary.getParentFile(), secondary.getName() + ".backup");
        
        try {    
            if (backup.exists()) {
                // Any earlier backup is deleted first, so only the most recent one is kept.
                SVNFileUtil.deleteFile(backup);
            }
            
            SVNFileUtil.rename(secondary, backup);
        } catch (SVNException e) {
            throw TranslatorException.create(e);
        }
        
        target.publish(new FileRenamedEvent(backup, secondary));
    }

    /**
     * Depends on db/uuid being readable and non-empty. Otherwise this throws, and so do
     * openAndVerify for bound stores, openInitialized and createTrialLicense.
     */
    public RepositoryId getRepositorySignature() throws TranslatorException {
        String uuid = readUuid(getRootDir());
        
        if (uuid == null) {
            throw TranslatorException.create("Failed to fetch repository UUID.");
        }
        
        return RepositoryId.fromSeed(uuid);
    }
    
    private String readUuid(File repositoryDir) {
        File uuidFile = new File(repositoryDir, UUID_FILE_PATH);
        byte[] bytes = null;
        
        try {
            bytes = FileUtil.readBytes(uuidFile);
            
            if (bytes != null && bytes.length > 0) {
                // Decoded as UTF-8 and trimmed, which drops surrounding whitespace such as a
                // trailing newline. An empty or missing file gets past this check, is logged, and
                // yields null.
                return new String(bytes, "UTF-8").trim();
            }
            
            ErrorLogger.getInstance().log("Failed to read repository UUID from '%s'", uuidFile);
        } catch (FileOperationException e) {
            ErrorLogger.getInstance().log(e);
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.getInstance().log(e);
        }
        
        return null;
    }

    @SneakyThrows
    private boolean deleteSecondaryFile() {
        File secondary = layout.getSecondaryFile();
        
        if (!secondary.exists()) {
            return false;
        }
        
        try {
            FileUtil.deleteFile(secondary);
            return true;
        } catch (FileOperationException e) {
            // Unlike deleteFile, a failure here aborts the caller with a UserHookException instead
            // of being logged.
            throw UserHookException.create(e, "Failed to delete file '%s'", secondary);
        }
    }
    
    @SneakyThrows
    private boolean deleteTertiaryFile() {
        File tertiary = layout.getTertiaryFile();
        
        if (!tertiary.exists()) {
            return false;
        }
        
        try {
            FileUtil.deleteFile(tertiary);
            return true;
        } catch (FileOperationException e) {
            // Same as for the secondary file: a failure to delete aborts the caller.
            throw UserHookException.create(e, "Failed to delete file '%s'", tertiary);
        }
    }

    private boolean deleteMetaDirectory() {
        File metaDir = layout.getMetaFile();
        
        if (!metaDir.exists()) {
            return false;
        }
        
        // Returns true whenever the directory existed, without checking the result of the
        // recursive delete.
        FileUtil.deleteRecursively(metaDir);
        
        return true;
    }

    public RegistrationInfo createTrialLicense() throws TranslatorException {
        LicenseBuilder licenseBuilder = new LicenseBuilder();
        licenseBuilder.setEnabled(true);
        // The license is issued to the operating-system user running the JVM and tied to this
        // repository's signature, so an unreadable UUID fails here.
        licenseBuilder.setUser(System.getProperty("user.name"));
        licenseBuilder.setType("TRIAL");
        licenseBuilder.setSignature(getRepositorySignature().toString());
        
        try {
            return licenseBuilder.build();
        } catch (LicenseException e) {
            throw TranslatorException.create(e);
        }
    }
    
    public KeyInstaller newKeyInstaller() {
        return new KeyInstaller(this);
    }
    
    public RepositoryCommand newRepositoryCommand() {
        return new RepositoryCommand(this);
    }
    
    public LicenseValidator newLicenseValidator() {
        return new LicenseValidator(this);
    }
    
    private Relocator createRelocator() {
        return new Relocator(this);
    }


    /**
     * Tells the install's listener which settings are in force.
     */
    public void applyStrategy(InstallListener strategy) {
        // Reports the secondary file as the configuration that was read.
        strategy.configFileRead(layout.getSecondaryFile());
    }

    /**
     * Whether a Git repository's refs are laid out other than the settings now map them.
     */
    public boolean isRootsUpdateRequired() {
        // Only roots that already are repositories are compared, and the loop stops at the first
        // one whose layout differs.
        for (GitLocation gitRoot : getGitRoots()) {
            if (gitRoot.isRepository() && !gitRoot.matchesLayout(layout)) {
                return true;
            }
        }
        return false;
    }
}
