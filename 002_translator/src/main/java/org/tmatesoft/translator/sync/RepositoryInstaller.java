/*
 * Installs or rebuilds the translation for a repository. Fluent setters collect the options, and
 * install then runs a fixed sequence against the TranslationRepository context. The sequence
 * checks the repository format, configures a new repository or verifies an existing one, clears a
 * stale pid and writes an installation report file. It then installs hooks, syncs every Git
 * location in three passes, and saves registration data with a trial license when no key is
 * active. The report is deleted only at the very end. The InstallListener strategy is notified at
 * each stage, and the storage format, strategy and progress getters substitute defaults for null.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.commands.CloneCommand;
import org.tmatesoft.translator.commands.RegistrationReport;
import org.tmatesoft.translator.commands.InstallListener;
import org.tmatesoft.translator.commands.install.ReportWriter;
import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.config.LogLocations;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.TranslatorSettings;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RecoverableException;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.SyncInterruptedException;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.UserHookException;

import lib.shaded.core.common.errors.FileOperationException;
import org.tmatesoft.translator.util.FileUtil;

/**
 * Installs and rebuilds Git repositories.
 */
public class RepositoryInstaller {

    /**
     * All repository work goes through this context; the installer itself holds only options.
     */
    private final TranslationRepository context;

    /**
     * A fresh instance holds 0 here, while reset sets -1; getLimit turns any negative value into
     * -1.
     */
    private long limit;
    private boolean force;
    private boolean rebuild;
    private File gitDir;
    private StorageFormat storageFormat;
    private InstallListener strategy;
    private Releasable progress;

    public RepositoryInstaller(TranslationRepository context) {
        this.context = context;
    }

    public TranslationRepository getContext() {
        return context;
    }

    public ProcessConfig getRepositoryInfo() {
        return context.getLayout();
    }

    public File getRepoRoot() {
        return context.getRootDir();
    }

    public TranslatorContext getReporter() {
        return context.getCleaner();
    }

    public long getLimit() {
        // Any negative value collapses to a single sentinel: -7 gives -1, while 0 and positive
        // values pass through unchanged.
        if (limit < 0) return -1;
        return limit;
    }

    public RepositoryInstaller setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public RepositoryInstaller setForce(boolean force) {
        this.force = force;
        return this;
    }

    public boolean isRebuild() {
        return rebuild;
    }

    public RepositoryInstaller setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
        return this;
    }

    public File getGitDir() {
        return gitDir;
    }

    public RepositoryInstaller setGitDir(File gitDir) {
        this.gitDir = gitDir;
        return this;
    }

    public StorageFormat getStorageFormat() {
        return storageFormat == null ? StorageFormat.DEFAULT : storageFormat;
    }

    public RepositoryInstaller setStorageFormat(StorageFormat storageFormat) {
        this.storageFormat = storageFormat;
        return this;
    }

    public InstallListener getStrategy() {
        return strategy == null ? InstallListener.DEFAULT : strategy;
    }

    public RepositoryInstaller setStrategy(InstallListener strategy) {
        this.strategy = strategy;
        return this;
    }

    public Releasable getProgress() {
        return progress == null ? Releasable.NOOP : progress;
    }

    public RepositoryInstaller setProgress(Releasable progress) {
        this.progress = progress;
        return this;
    }

    /**
     * Restores every option field; note that limit becomes -1 here, not the 0 a newly constructed
     * instance has.
     */
    public RepositoryInstaller reset() {
        return setLimit(-1L)
                .setForce(false)
                .setRebuild(false)
                .setGitDir(null)
                .setStorageFormat(StorageFormat.DEFAULT)
                .setStrategy(InstallListener.DEFAULT)
                .setProgress(Releasable.NOOP)
                ;
    }

    /**
     * Copies only force, rebuild and the Git dir from the command, with force taken from isClone.
     * All other options keep their current values.
     */
    public RepositoryInstaller copyFrom(CloneCommand command) {
        return setForce(command.isClone())
                .setRebuild(command.isRebuild())
                .setGitDir(command.getCloneFile())
        ;
    }

    /**
     * Creates layout and synchronizes with Git.
     * @throws TranslatorException
     */
    public void install() throws TranslatorException {
        // Must run first: for a directory that is neither populated nor a Subversion repository it
        // creates one, which the later steps operate on. Its boolean result is ignored here.
        checkRepositoryFormat();

        ensureConfigured();

        // If this wrote a fresh update report, checkErrorReport is skipped below. That keeps the
        // report just written from being read back and deleted as a previous install's state.
        boolean errorReportUpdated = cleanStalePid();
        context.replaceRepository(getStorageFormat());

        context.applyStrategy(getStrategy());
        context.cleanupTemp(getStorageFormat());

        LogLocation logLocation = context.getMetadata();
        long revision = context.getLatestRevision();
        // The direction drives the report flags and message, the revision given to
        // translationStarted, and what syncRepositories records for each location.
        Direction direction = context.detectSyncDirection(getGitDir(), revision, isRebuild());

        if (!errorReportUpdated) {
            checkErrorReport(logLocation);
        }
        // Written before hooks and sync, so an install that fails afterwards leaves this report on
        // disk. The next run then finds it in checkErrorReport.
        createInstallReport(logLocation, direction);

        context.installSvnHooks(getStorageFormat());

        if (direction == Direction.GIT_TO_SVN)
            getStrategy().translationStarted(logLocation, direction, -1L);
        else
            getStrategy().translationStarted(logLocation, direction, revision);

        // Synchronize all repositories.
        RegistrationStore section = context.openInitialized();
        // syncRepositories rethrows every failure. If any location fails, nothing below runs: not
        // the section save, the license step or the report deletion.
        syncRepositories(section, direction);

        // The id and creation data are filled only when missing, so a rebuild keeps the earlier
        // values. The revision is stored only together with the first creation date.
        if (section.getRepositoryId() == null)
            section.setRepositoryId(context.getRepositorySignature());
        if (section.getCreated() == null) {
            section.setCreatedDate(new Date());
            section.setRevision(context.getLatestRevision());
        }
        section.save();

        String uuid = section.getInstalledKeyId();

        // Without an active key, a trial license is installed.
        LicenseValidator validator = context.newLicenseValidator().resolveDefaults();
        Date trialExpiry = validator.getTrialExpiryDate();
        Date eapExpiry = validator.getEapExpiryDate();
        // With no active key, or no values for it, a trial license is installed. A
        // RecoverableException from the key installer or the strategy is reported instead of
        // thrown, while other exceptions still abort the install.
        if (uuid == null || !section.hasKey(uuid)) {
            RegistrationInfo license = context.createTrialLicense();
            KeyInstaller handler = context.newKeyInstaller();
            handler.setMode(RegistrationReport.DEFAULT);
            handler.setLicense(license);
            handler.setIgnoreWarnings(true);
            try {
                handler.run();
                getStrategy().registrationChecked(license, trialExpiry, eapExpiry);
            } catch(RecoverableException e) {
                getStrategy().registrationMessages(e.getError());
            }
        } else if (section.isTrial(uuid)) {
            // An existing trial key is reported with a null license. An existing non-trial key
            // gets no registration callback at all.
            getStrategy().registrationChecked(null, trialExpiry, eapExpiry);
        }

        if (logLocation.exists()) {
            context.deleteRepositoryFiles();
        }

        // Read again instead of reusing the value from before the sync, so installFinished gets
        // the revision current at this point.
        long rev = context.getLatestRevision();
        deleteErrorReport(logLocation);
        getStrategy().installFinished(rev, logLocation);
    }

    private boolean checkRepositoryFormat() throws UsageException {
        // Three outcomes: a populated non-Subversion directory throws UsageException, an empty one
        // gets a new repository created, and an existing Subversion repository is left as is.
        boolean populated = context.isPopulated();

        boolean svnFormat = context.isSvnRepository();
        if(populated && !svnFormat)
            throw UsageException.create("'%s' is not a Subversion repository.", getRepoRoot());

        if (!svnFormat)
            context.create(getStorageFormat());

        return svnFormat;
    }

    private boolean ensureConfigured() throws TranslatorException {
        boolean alreadyPresent = context.hasPrimaryFile();
        if (!alreadyPresent) {
            // A rebuild configures a repository not configured yet, such as one whose install was
            // refused because its Git repository is not empty, as an install does.
            RepositoryConfigurer config = context.newRepositoryConfigurer();
            // Receives -1 when no limit is set, because getLimit normalises every negative value.
            config.setStartRevision(getLimit());
            config.setForceInit(isForce());
            config.setStorageFormat(getStorageFormat());
            config.setStrategy(getStrategy());
            config.setProgress(getProgress());
            config.configure();
        } else {
            // For an existing configuration, the version is checked before relocation, so an
            // incompatible format aborts before anything is changed.
            checkVersion();

            context.relocate();
            if (context.isRootsUpdateRequired())
            	context.updateAllRoots();

            LogLocation logLocation = LogLocations.of(TranslatorSettings.forProject(getRepositoryInfo()));
            getStrategy().mappingFound(logLocation);
        }

        // The cache is reset for a new configuration or a rebuild. A plain reinstall keeps the
        // existing cache.
        if (!alreadyPresent || isRebuild()) {
            context.resetCache();
        }

        return alreadyPresent;
    }

    private void checkVersion() throws TranslatorException {
        RepositoryFormat installedFormat = context.getCache();
        RepositoryFormat currentFormat = RepositoryFormat.DEFAULT;

        // A default installed format skips every version check.
        if (installedFormat.isDefault()) return;

        ProductInfo info = ProductInfo.current();
        // A positive result means the installed format is older than the current one: allowed only
        // with rebuild. A negative result means it is newer, which always fails regardless of
        // rebuild.
        int state = currentFormat.compareVersion(installedFormat);
        if (state > 0) {
            if (!isRebuild()) {
                ProductInfo tag = context.getSyncLock();
                // For example, a lock with version 1.2 and build 34 gives " (1.2#34)"; with no
                // lock the suffix is empty.
                String toolTag = tag == null ? "" : String.format(" (%s#%s)", tag.getVersion(), tag.getBuild());
                throw UserHookException.create("%s installed into repository '%s' is too old" + toolTag + " and is not compatible with this version of %s (%s#%s).\n" +
                        "Run '%s install --rebuild %s' to force upgrade and to rebuild bound Git repositories.",
                        info.getName(), getRepoRoot(), info.getName(), info.getVersion(), info.getBuild(), info.getCommandName(), getRepoRoot());
            }
        } else if (state < 0) {
            throw UserHookException.create("This version of %s is too old to work with repository at '%s'.\n" +
                    "You need to get a newer %s version. Visit http://%s/download to get newer version of %s.",
                    info.getName(), getRepoRoot(), info.getName(), info.getSiteHost(), info.getName());
        }
    }

    /**
     * Cleans stale PID file from the repository.
     * @return {@code true} if an update report was created
     * @throws TranslatorException
     */
    public boolean cleanStalePid() throws TranslatorException {
        ProcessConfig layout = getRepositoryInfo();
        // Returns false without any work when there is no state file or when metadata cannot be
        // read. Either case means no report was written.
        if (!layout.getStateFile().isFile())
            return false;

        LogLocation logLocation;
        try {
            logLocation = getContext().getMetadata();
        } catch (TranslatorException e) {
            // Treated as missing metadata.
            logLocation = null;
        }

        if (logLocation == null)
            return false;

        ProcessingErrorWrapper lockHandler = new ProcessingErrorWrapper(this);
        File errorFile = logLocation.getFile();
        boolean updated = false;
        // The update report is written only when no report file exists yet. The return value then
        // tells install to skip reading it back.
        if (!errorFile.isFile()) {
            createUpdateReport(logLocation);
            updated = true;
        }

        // The lock covers only the pid deletion and is released in finally, even when the deletion
        // check throws.
        RepositoryLock lock = RepositoryLock.acquire(getContext(), logLocation, lockHandler);

        try {
            File pidFile = logLocation.getDaemonConfig().getPidFile();

            PidFile pid = new PidFile(pidFile);
            pid.deletePidFile();
            // Deletion is judged by whether the file is still readable afterwards; a pid file that
            // can still be read counts as a failure.
            if (pid.isPidFileReadable())
                throw TranslatorException.create("Failed to delete pid file '%s'", pidFile);
        } finally {
            lock.release();
        }
        return updated;
    }

    /**
     * Creates installation error report, with current installation status.
     * @return the created report
     */
    RepositoryState createInstallReport(LogLocation logLocation, Direction direction) {
        File errorFile = logLocation.getFile();

        // SVN_TO_GIT gives readonly with the push-rejected message, and GIT_TO_SVN gives builtin
        // with the commit-rejected message. Any other direction leaves both flags false and uses
        // the commit-rejected message.
        boolean readonly = direction == Direction.SVN_TO_GIT;
        boolean builtin = direction == Direction.GIT_TO_SVN;

        String message = !readonly
                ? ConsoleReporter.formatCommitRejected()
                : ConsoleReporter.formatPushRejected();

        RepositoryState errorReport = new RepositoryState(message, builtin, readonly, false, null);
        errorReport.save(errorFile);

        StorageFormat storage = getStorageFormat();
        // Registers a writer for the report file with the effective storage format, which may be
        // the default one.
        storage.register(new ReportWriter(errorFile));

        ErrorLogger.getInstance().log("Created installation report:\n%s", errorReport);
        return errorReport;
    }

    RepositoryState createUpdateReport(LogLocation logLocation) {
        File errorFile = logLocation.getFile();

        // All flags are false and the operation-rejected message is used, unlike the
        // direction-dependent install report.
        RepositoryState errorReport = new RepositoryState(ConsoleReporter.formatOperationRejected(), false, false, false, null);
        errorReport.save(errorFile);

        ErrorLogger.getInstance().log("Updated installation report:\n%s", errorReport);
        return errorReport;
    }

    void deleteErrorReport(LogLocation logLocation) {
        File errorFile = logLocation.getFile();
        // Failure to delete does not abort: it is logged and reported to the strategy through
        // fileDeletionFailed.
        try {
            FileUtil.deleteFile(errorFile);
            ErrorLogger.getInstance().log("Deleted error report '%s'", errorFile);
        } catch(FileOperationException e) {
            ErrorLogger.getInstance().log(e);
            getStrategy().fileDeletionFailed(errorFile);
        }

    }

    /**
     * Reads and removes a previous installation report and passes it to the strategy.
     */
    void checkErrorReport(LogLocation logLocation) {
        File errorFile = logLocation.getFile();

        boolean verified = false;
        RepositoryState errorReport = null;
        if (errorFile.isFile()) {
            try {
                // Any Throwable while loading is only logged, so the file is still deleted and the
                // report may stay null.
                errorReport = RepositoryState.load(errorFile);
            } catch (Throwable e) {
                ErrorLogger.getInstance().log(e);
            }

            try {
                FileUtil.deleteFile(errorFile);
            } catch(FileOperationException e) {
                ErrorLogger.getInstance().log(e);
            }
            // The strategy is notified only when the file is really gone, possibly with a null
            // report when loading failed.
            verified = !errorFile.isFile();
        }
        if (verified) {
            getStrategy().previousStateCleared(errorReport);
        }

    }

    private void syncRepositories(RegistrationStore section, Direction direction) throws TranslatorException {

        LogLocation logLocation = context.getMetadata();
        long revision = context.getLatestRevision();

        @SuppressWarnings("unchecked") List repositories = context.listRoots(logLocation);
        @SuppressWarnings("unchecked") List backups = new ArrayList();
        try {
            // First pass: prepares every location, collects the backups made during a rebuild and
            // records the sync direction per path. A failure here means later locations are never
            // prepared.
            for (Iterator it = repositories.iterator(); it.hasNext(); ) {
                GitLocation git = (GitLocation)it.next();
                RepositoryBackup backup = syncLocation(git, revision);

                if (backup != null)
                    backups.add(backup);

                section.recordSync(git.getLocation().getPath(), direction);
            }

            // Second pass: runs the translation for each location with the strategy and progress.
            // Each run is bracketed by mappingTranslationStarted and progressFinished.
            for (Iterator it = repositories.iterator(); it.hasNext(); ) {
                GitLocation git = (GitLocation)it.next();
                getStrategy().mappingTranslationStarted(logLocation, git.getLocation(), git.getGitDir());
                git.runWith(getStrategy(), getProgress());
                getStrategy().progressFinished();
            }

            // The update report replaces the install report before the final pass.
            createUpdateReport(logLocation);
            for (Iterator it = repositories.iterator(); it.hasNext(); ) {
                GitLocation git = (GitLocation)it.next();
                ErrorLogger.getInstance().log("Additional repository sync for location '%s'", git.getLocation().getPath());

                // Third pass: syncs again with the default listener and no progress, and deletes
                // the location's repository when the log location exists.
                git.sync(RevisionListener.DEFAULT, Releasable.NOOP);
                if (logLocation.exists()) {
                    git.deleteRepository();
                }
            }

        } catch (SyncInterruptedException cancel) {
            // Cancellation is rethrown without restoring backups.
            throw cancel;
        } catch(Throwable e) {
            // Backups are restored only in rebuild mode. Any other failure is wrapped in
            // TranslatorException and rethrown.
            if (rebuild) {
                restoreBackups(backups);
            }
            throw TranslatorException.wrap(e);
        }
    }

    private RepositoryBackup syncLocation(GitLocation git, long revision) throws TranslatorException {
        RepositoryBackup backup = null;
        // The backup is taken before validation or any change, so a later failure can roll back to
        // the Git directory as it was.
        if (isRebuild() && git.isGitDirectory()) {
            backup = git.backupGitDir();
            getStrategy().repositoryBackedUp(backup);
        }

        git.validate(revision);

        if (!git.isGitDirectory()) {
            // A location whose Git directory is missing is reinitialised in the effective storage
            // format before the repository check.
            git.reinitialize(getStorageFormat());
        }

        if (!git.isRepository()) {
            git.createRepository();
            ErrorLogger.getInstance().log("Created new Git repository at '%s'.", git.getGitDir());
        } else {
            try {
                git.verifyMinRevision();
            } catch(UserHookException e) {
                // The cause is kept, and a message is added that points to the rebuild option.
                throw UserHookException.create(e,
                        "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration of use --rebuild option to rebuild Git repository.", git.getGitDir());
            }

            // Mirror setup and Git config are rewritten only for an existing repository whose
            // layout differs from the context layout.
            if (!git.matchesLayout(context.getLayout())) {
                git.initMirror();
                git.writeGitConfig();
            }
        }

        // The strategy's repositoryNotEmpty is passed as a callback, so the decision about a
        // non-empty target is left to the strategy.
        git.processFile(getGitDir(), revision, getStrategy()::repositoryNotEmpty);
        git.installHooks(getStorageFormat());

        return backup;
    }

    private void restoreBackups(List backups) {
        for (Iterator it = backups.iterator(); it.hasNext(); ) {
            RepositoryBackup backup = (RepositoryBackup) it.next();
            getStrategy().restoringRepository(backup);
            restoreBackup(backup);
        }
    }

    private void restoreBackup(RepositoryBackup backup) {
        File target = backup.getTarget();
        // The target tree is deleted first so the backup can be renamed into its place.
        FileUtil.deleteTree(target);
        File backupFile = backup.getBackup();
        try {
            SVNFileUtil.rename(backupFile, target);
        } catch(SVNException e) {
            // A failed rename throws from here, so any backups after this one in the list are not
            // restored.
            reportRestoreFailure(e, backupFile);
        }
    }

    @SneakyThrows
    private void reportRestoreFailure(Throwable e, File backupFile) {
        if (e == null)
            throw TranslatorException.create("Unable to restore git repository from backup at '%s'.", backupFile);

        throw TranslatorException.create(e, "Unable to restore git repository from backup at '%s': %s.", backupFile, e.getMessage());
    }

}
