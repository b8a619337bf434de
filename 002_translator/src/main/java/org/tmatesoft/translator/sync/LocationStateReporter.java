/*
 * Writes a diagnostic report for one Git location to the shared ErrorLogger. It covers the stored
 * failure, if any, the latest Subversion log entries, the latest Git history, the user and active
 * config files, the registration data and the error log file. report() runs these sections in a
 * fixed order, each under its own banner line. The history sections, each file read and the
 * registration read catch Throwable and log it, so such a failure does not stop the later
 * sections. The failure is set beforehand through setFailure and is only read by report().
 */
package org.tmatesoft.translator.sync;

import app.errors.AppException;
import gitsvn.core.engine.api.repo.MirrorRepository;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.history.HistoryHandler;
import org.tmatesoft.translator.history.HistoryWalker;
import org.tmatesoft.translator.history.ObjectCache;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.mapping.NodeIndex;
import org.tmatesoft.translator.registration.RegistrationStore;
import org.tmatesoft.translator.util.TranslatorException;

public class LocationStateReporter {

    /**
     * Caps the Subversion log and the Git history walk at 16 entries each.
     */
    private static final int MAX_LOG_ENTRIES = 16;

    private final GitLocation repository;

    /**
     * Optional error set by the caller before report(). When it is null, no failure entry is
     * logged.
     */
    private Throwable failure;

    public LocationStateReporter(GitLocation repository) {
        this.repository = repository;
    }

    public LocationConfig getLocation() {
        return repository.getLocation();
    }

    private TranslationRepository getConfig() {
        return repository.getContext();
    }

    public Throwable getFailure() {
        return failure;
    }

    /**
     * Returns this so a caller can chain setFailure(e).report().
     */
    public LocationStateReporter setFailure(Throwable error) {
        this.failure = error;
        return this;
    }

    /**
     * Every step writes straight to ErrorLogger. Both history steps are wrapped, so a failure
     * while reading history is logged and the remaining sections still run.
     */
    public void report() {
        ErrorLogger.getInstance().info("######### LOCATION STATE REPORT ############");

        Throwable error = getFailure();
        if (error != null) {
            ErrorLogger.getInstance().error(error);
        }

        try {
            logHistory(MAX_LOG_ENTRIES, new LogEntryDumper());
        } catch (Throwable e) {
            ErrorLogger.getInstance().error(e);
        }

        ErrorLogger.getInstance().info("############## GIT LOG #############");

        try {
            dumpGitLog();
        } catch (Throwable e) {
            ErrorLogger.getInstance().error(e);
        }

        ErrorLogger.getInstance().info("#########  USER VISIBLE REPOSITORY CONFIG  ############");
        dumpUserConfig();

        ErrorLogger.getInstance().info("#########  ACTIVE REPOSITORY CONFIG  ############");
        dumpActiveConfig();

        ErrorLogger.getInstance().info("#########  REGISTRATION DATA  ############");
        dumpRegistration();

        ErrorLogger.getInstance().info("#########  ERROR REPORT  ############");
        dumpErrors();

        ErrorLogger.getInstance().info("#########  GIT TO SVN FAILURE REPORT END  ############");
    }

    /**
     * Builds a log filter scoped from the translation root at this location's path and limited to
     * the given count. execute is called before run feeds each entry to the handler.
     */
    private void logHistory(int entries, ISVNLogEntryHandler handler) throws TranslatorException {
        String path = getLocation().getPath();
        ErrorLogger.getInstance().info("Start svn log for location '%s'", path);

        // the latest entries, from HEAD down
        LogPathFilter log = getConfig().newLogPathFilter();
        log.setScope(LogScope.FROM_TRANSLATION_ROOT, path);
        log.setLimit(entries);
        log.execute();
        log.run(handler);
    }

    private void dumpGitLog() throws IOException, TranslatorException {
        // Opens the Git repository directly from its git dir with JGit. The tree walk and the rev
        // walk given to GitLogDumper share one ObjectReader.
        RepositoryBuilder builder = new RepositoryBuilder()
                .setGitDir(repository.getGitDir());

        builder.setup();
        Repository git = builder.build();
        ObjectReader reader = git.newObjectReader();

        TreeWalk treeWalk = new TreeWalk(reader);
        // Recursive, so the tree walk descends into subdirectories and yields files rather than
        // tree entries.
        treeWalk.setRecursive(true);

        RevWalk revWalk = new RevWalk(reader);

        // The finally block releases both walks and closes the repository even when the history
        // walk throws.
        try {
            walkHistory(MAX_LOG_ENTRIES, new GitLogDumper(treeWalk, revWalk));
        } finally {
            treeWalk.release();
            revWalk.release();
            git.close();
        }
    }

    /**
     * Opens the mirror repository with the no-op listener and builds the object cache, ref
     * collector and node mapping. It then walks at most maxEntries commits through the handler,
     * passing an empty list as the third walker argument. AppException is rethrown as
     * TranslatorException.
     */
    private void walkHistory(int maxEntries, HistoryHandler handler) throws TranslatorException
    {
        try {
            MirrorRepository gitAccess = repository.openRepository(RevisionListener.DEFAULT).unwrap();

            TranslationLayout repositoryLayout = getLocation().getLayout();
            ObjectCache objectCache = new ObjectCache(gitAccess);
            RefCollector refCollector = new RefCollector(repositoryLayout);
            NodeIndex nodeIndex = repository.buildMapping(gitAccess);

            HistoryWalker historyWalker = new HistoryWalker(gitAccess, objectCache, Collections.emptyList(), nodeIndex, refCollector);
            historyWalker.walk(maxEntries, handler);
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Logs the layout's primary file under the user-visible config banner.
     */
    private void dumpUserConfig() {
        dumpFile(getConfig().getLayout().getPrimaryFile());
    }

    private void dumpActiveConfig() {
        dumpFile(getConfig().getLayout().getSecondaryFile());
    }

    /**
     * Prefers the file from the repository's log settings. When those settings are null, it logs
     * that fact and falls back to the layout's repo config file.
     */
    private void dumpErrors() {
        File file;

        LogLocation logLocation = repository.getSettings();
        if (logLocation != null) {
            file = logLocation.getFile();
        } else {
            ErrorLogger.getInstance().info("Repository options are not available.");
            file = getConfig().getLayout().getRepoConfigFile();
        }
        dumpFile(file);
    }

    /**
     * A missing file is reported by name and skipped. Any read failure is logged together with the
     * file path instead of propagating.
     */
    private void dumpFile(File file) {
        try {
            if (!file.exists()) {
                ErrorLogger.getInstance().info("File '%s' does not exist", file);
                return;
            }

            String data = SVNFileUtil.readFile(file);

            ErrorLogger.getInstance().info(data);
        } catch (Throwable e) {
            ErrorLogger.getInstance().error(e, "Failed to load file '%s'", file);
        }
    }

    private void dumpRegistration() {
        // Stays null until the layout yields the info file, so the error message uses
        // String.valueOf and prints null when the failure happens earlier.
        File file = null;

        try {
            TranslationRepository config = getConfig();
            ProcessConfig layout = config.getLayout();

            file = layout.getInfoFile();

            // Opens the info file with a null second argument and loads it before any getter is
            // read.
            RegistrationStore info = RegistrationStore.open(file, null);
            info.load();

            ErrorLogger.getInstance().info("Repository id: %s", info.getRepositoryId());

            String licenseId = info.getInstalledKeyId();

            ErrorLogger.getInstance().info("Active license id: %s", licenseId);
            // License details are looked up by license id, so they are logged only when a key is
            // installed.
            if (licenseId != null) {
                ErrorLogger.getInstance().info("Expiration date: %s", info.getExpirationDate(licenseId));
                ErrorLogger.getInstance().info("Supported versions: %s", info.getSupportedVersions(licenseId));
                ErrorLogger.getInstance().info("Supported repository id: %s", info.getSupportedRepositoryId(licenseId));
            }
            ErrorLogger.getInstance().info("Registries: %s", info.getRegistryGroups());
        } catch (Throwable e) {
            ErrorLogger.getInstance().error(e, "Failed to read repository info file '%s'", String.valueOf(file));
        }
    }
}
