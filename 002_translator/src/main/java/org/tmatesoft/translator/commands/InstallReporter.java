/*
 * Turns installation events into console output and log lines. Listener callbacks arrive through
 * an installation run: start, configuration, binary install or upgrade, state recovery,
 * translation per mapping with one call per translated commit, backups, registration results, and
 * finally success, interruption or failure. Counters, direction, backups and registration data are
 * kept between those calls and used later in progress and summary lines. Configuration callbacks
 * are forwarded to a ConfigureListener. Progress is shown as a percentage with a ten-cell bar,
 * computed from processed against total revisions.
 */
package org.tmatesoft.translator.commands;

import app.rebase.BlobId;
import app.errors.AppException;
import app.rebase.RemoteUrl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.RepositoryBackup;
import org.tmatesoft.translator.sync.TranslationEvent;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

public class InstallReporter implements InstallListener {

    /**
     * Number of cells in the progress bar.
     */
    private static final int BAR_LENGTH = 10;

    private final ConsoleReporter reporter;
    private final CloneCommand cloneCommand;
    private final ProcessConfig config;

    private final ConfigureListener configureListener;

    /**
     * Set by installStarted and -1 until then; installFinished reports the elapsed whole seconds
     * from it.
     */
    private long startTime;
    /**
     * Translated commits: a per-call count for Git-to-Subversion, the highest revision seen for
     * Subversion-to-Git.
     */
    private long commitCount;
    /**
     * Numerator of the progress percentage, restarted at zero by setTotalRevisions.
     */
    private long processedCount;
    private long totalRevisions;
    private Direction direction;

    /**
     * RepositoryBackup entries gathered by repositoryBackedUp and listed after a rebuild.
     */
    private final List backups;

    private Date registrationDate;
    private Date expirationDate;
    private final List  registrationEntries;

    /**
     * Set once binary or recovery messages have been printed, so the first translation block
     * begins after an empty line.
     */
    private boolean binariesChanged;
    private boolean stateRecovered;

    /**
     * If the process config cannot be loaded from the repository file, a config for its absolute
     * directory is used instead, so later messages can still name the Subversion location.
     */
    public InstallReporter(ConsoleReporter reporter, CloneCommand cloneCommand) {
        this.reporter = reporter;
        this.cloneCommand = cloneCommand;

        ProcessConfig config;
        try {
            config = ProcessConfig.load(cloneCommand.getRepositoryFile());
        } catch (TranslatorException error) {
            config = ProcessConfig.forDirectory(cloneCommand.getRepositoryFile().getAbsoluteFile());
        }
        this.config = config;

        this.configureListener = new ConfigureListener(reporter, cloneCommand);

        this.backups = new ArrayList();
        this.registrationEntries = new ArrayList();

        reset();
    }

    /**
     * Puts all run state back to its starting values; the constructor calls it once.
     */
    private void reset() {
        startTime = -1;
        commitCount = 0;
        processedCount = 0;
        totalRevisions = 0;
        direction = null;

        backups.clear();

        expirationDate = null;
        registrationDate = null;

        binariesChanged = false;
        stateRecovered = false;

        backups.clear();

        registrationEntries.clear();
    }

    public void installStarted() {
        startTime = System.currentTimeMillis();
        reporter.printVersion();
    }

    public void configurationStarted() {
    }

    public void configurationFinished() {
        configureListener.configurationFinished();
    }

    public void configurationMessages(List entries) {
        configureListener.configurationMessages(entries);
    }

    public void configFileRead(File configFile) {
    }

    public void configFileWritten(File configFile) {
    }

    /**
     * Prints each mapping as a Git directory and Subversion path pair, framed by empty lines.
     */
    public void mappingFound(LogLocation logLocation) {
        Set mappings = logLocation.getMappings();
        reporter.printEmptyLine();
        reporter.printFormatted("Subversion to Git mapping has been found:");
        for (Iterator mit = mappings.iterator(); mit.hasNext();) {
            LocationConfig mapping = (LocationConfig) mit.next();
            File gitDir = mapping.getDirectory();
            String svnPath = mapping.getPath();
            reporter.printFileLine(gitDir, svnPath);
        }
        reporter.printEmptyLine();
    }

    public void binariesInstalled(ProductInfo info) {
        reporter.printFormatted("%s binaries have been installed (version %s#%s).", info.getName(), info.getVersion(), info.getBuild());
        binariesChanged = true;
    }

    public void binariesUpgraded(ProductInfo oldInfo, ProductInfo newInfo) {
        reporter.printFormatted("%s binaries have been upgraded (%s#%s > %s#%s).",
                newInfo.getName(), oldInfo.getVersion(), oldInfo.getBuild(), newInfo.getVersion(), newInfo.getBuild());
        binariesChanged = true;
    }

    /**
     * A null state, or one not marked interrupted, is reported as cleared errors; otherwise as
     * continuing an interrupted install. Either way the next mapping block gets a leading empty
     * line.
     */
    public void previousStateCleared(RepositoryState state) {
        if (state == null || !state.isInterrupted()) {
            reporter.printFormatted("Information on previously encountered errors is cleared.");
        } else {
            reporter.printFormatted("Continuing after an interrupted installation.");
        }
        stateRecovered = true;
    }

    /**
     * Records the direction used by later progress and summary output and restarts the commit
     * count. The log lines differ by direction, and totalCommits is logged only for
     * Subversion-to-Git.
     */
    public void translationStarted(LogLocation logLocation, Direction direction, long totalCommits) {
        this.direction = direction;
        this.commitCount = 0;

        if (direction == Direction.GIT_TO_SVN) {
            ErrorLogger.getInstance().log("Translating Git commits to Subversion revisions...");
            ErrorLogger.getInstance().log("From: '%s'", cloneCommand.getCloneFile());
            ErrorLogger.getInstance().log("Into: '%s'", config.getSvnLocation());
        } else {
            ErrorLogger.getInstance().log("Translating Subversion revisions to Git commits...");
            ErrorLogger.getInstance().log("Subversion revisions: %s.", totalCommits);
        }
    }

    /**
     * With several mappings, each one gets a heading with its Subversion path and an indented
     * start line. The log then shows the full URL: the root Subversion location with the mapping
     * path appended, unless that path is '.' or '/'. With a single mapping the start line is not
     * indented. An AppException from URL parsing is rethrown wrapped.
     */
    @SneakyThrows
    public void mappingTranslationStarted(LogLocation logLocation, LocationConfig mapping, File gitRepositoryDir) {
        if (binariesChanged || stateRecovered) {
            reporter.printEmptyLine();
        }

        boolean singleMapping = logLocation.getMappings().size() == 1;

        try {
            if (!singleMapping) {
                String svnPath = ConsoleReporter.normalizePath(mapping.getPath());
                reporter.printFormatted("Processing '%s'", svnPath);

                RemoteUrl rootUrl = RemoteUrl.parse(config.getSvnLocation());
                String subDirPath = mapping.getPath();

                RemoteUrl actualUrl = rootUrl;
                if (!(".".equals(subDirPath) || "/".equals(subDirPath))) {
                    actualUrl = actualUrl.appendPath(subDirPath);
                }

                ErrorLogger.getInstance().log("Translating '%s' to '%s'.", actualUrl, gitRepositoryDir);

                printIndentedTranslationStart();
            } else {
                printTranslationStart();

                ErrorLogger.getInstance().log("Translating '%s'.", config.getSvnLocation());
            }
        } catch (AppException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Called for each translation, so progress restarts at zero against the new total.
     */
    public void setTotalRevisions(long totalRevisions) {
        this.processedCount = 0;
        this.totalRevisions = totalRevisions;
    }

    private void printIndentedTranslationStart() {
        printTranslationMessage(true);
    }

    private void printTranslationStart() {
        printTranslationMessage(false);
    }

    /**
     * Any direction other than SVN_TO_GIT, including null, prints the Git-to-Subversion message.
     */
    private void printTranslationMessage(boolean indented) {
        String message;
        if (direction == Direction.SVN_TO_GIT) {
            message = "Translating Subversion revisions to Git commits...";
        } else {
            message = "Translating Git commits to Subversion revisions...";
        }

        if (indented) {
            reporter.printIndented(message);
        } else {
            reporter.printFormatted(message);
        }
    }

    /**
     * For Git-to-Subversion, both counters rise by one per commit and the line shows the SHA-1,
     * then the revision. Otherwise the revision itself is the progress, clamped to zero, and
     * commitCount keeps the largest value seen. Example: a total of 200 and revision 50 give 25%
     * with the bar [||        ].
     */
    public void commitTranslated(TranslationEvent commitEvent) {
        if (direction == Direction.GIT_TO_SVN) {
            commitCount++;
            processedCount++;

            String sha1 = ObjectId.toString(BlobId.toObjectId(commitEvent.getDetail().getCommitId()));
            long revision = commitEvent.getDetail().getRevision();

            // Commits without a known revision are numbered by their translation order.
            if (revision < 0) {
                revision = commitCount;
            }

            int percent = calculatePercent(processedCount, totalRevisions);
            String progressBar = progressBar(percent);

            reporter.printProgress("%s => r%s  |  %s%%  %s", sha1, revision, percent, progressBar);
        } else {
            long revision = commitEvent.getDetail().getRevision();

            processedCount = revision > 0 ? revision : 0;
            commitCount = Math.max(commitCount, processedCount);
            String sha1 = ObjectId.toString(BlobId.toObjectId(commitEvent.getDetail().getCommitId()));

            int percent = calculatePercent(processedCount, totalRevisions);
            String progressBar = progressBar(percent);

            reporter.printProgress("r%s => %s  |  %s%%  %s", processedCount, sha1, percent, progressBar);
        }
    }

    /**
     * Fills floor(percent * 10 / 100) cells, or all ten at 100 or more; e.g. 37% fills 3 cells and
     * leaves 7 blank, 12 characters in all with the brackets.
     */
    private String progressBar(int percent) {
        int filledLength;
        if (percent >= 100) {
            filledLength = BAR_LENGTH;
        } else {
            filledLength = (int) Math.floor(percent * BAR_LENGTH / 100d);
        }

        final StringBuilder progressBar = new StringBuilder();

        progressBar.append('[');
        for (int index = 0; index < filledLength; index++) {
            progressBar.append('|');
        }
        for (int index = 0; index < BAR_LENGTH - filledLength; index++) {
            progressBar.append(' ');
        }
        progressBar.append(']');

        return progressBar.toString();
    }

    /**
     * Returns 100 once processed reaches the total, which also covers a total of zero without
     * dividing. Otherwise the percentage is truncated, e.g. 199 of 200 gives 99, not 100.
     */
    private int calculatePercent(long processedCount, long totalRevisions) {
        if (processedCount >= totalRevisions) {
            return 100;
        }
        return (int) (processedCount / (double) totalRevisions * 100d);
    }

    public void progressFinished() {
        reporter.printProgress(null);
    }

    public void repositoryBackedUp(RepositoryBackup repositoryBackup) {
        backups.add(repositoryBackup);
    }

    /**
     * Subversion-to-Git reports the passed count clamped to zero, while the other direction
     * reports this object's own commit count and ignores the argument. Rebuilt repositories are
     * listed only when the clone is a rebuild.
     */
    public void installFinished(long commitCount, LogLocation logLocation) {
        long overallTime = (System.currentTimeMillis() - startTime) / 1000;
        long reportedCount = commitCount > 0 ? commitCount : 0;

        reporter.printEmptyLine();

        if (direction == Direction.SVN_TO_GIT) {
            reporter.printIndented("Subversion revisions translated: %s.", reportedCount);
        } else {
            reporter.printIndented("Git commits translated: %s.", this.commitCount);
        }

        reporter.printIndented("Total time: %s seconds.", overallTime);

        if (cloneCommand.isRebuild()) {
            printRebuiltRepositories();
        }

        reporter.printEmptyLine();
        reporter.printFormatted("INSTALLATION SUCCESSFUL");
    }

    /**
     * One backup gives a singular message; several list each target with its copy. A null entry
     * prints no copy line.
     */
    private void printRebuiltRepositories() {
        if (backups.isEmpty()) {
            return;
        }

        if (backups.size() == 1) {
            RepositoryBackup backup = (RepositoryBackup) backups.get(0);

            reporter.printEmptyLine();
            reporter.printFormatted("Git repository has been rebuilt.");
            if (backup != null) {
                reporter.printFormatted("Original Git repository copied to '%s'", backup.getBackup());
            }
        } else {
            reporter.printEmptyLine();
            reporter.printFormatted("Git repositories have been rebuilt.");

            for (Iterator iterator = backups.iterator(); iterator.hasNext();) {
                RepositoryBackup backup = (RepositoryBackup) iterator.next();

                if (backup != null) {
                    reporter.printFormatted("Original Git repository '%s'", backup.getTarget());
                    reporter.printIndented("copied to '%s'", backup.getBackup());
                }
            }
        }
    }

    public void restoringRepository(RepositoryBackup backup) {
        reporter.printFormatted("Restoring git repository at '%s' from backup at '%s'.", backup.getTarget(), backup.getBackup());
    }

    public void repositoryNotEmpty(File repositoryDir) {
        reporter.printEmptyLine();
        reporter.printFormatted(
                "WARNING: Subversion repository at '%s' is not empty.\n" +
                "WARNING: It is only possible to import Git repository into an empty Subversion repository.\n" +
                "WARNING: Commits will not be imported from '%s'.",
                config.getSvnLocation(),
                repositoryDir
        );
    }

    public void fileDeletionFailed(File file) {
        reporter.printEmptyLine();
        reporter.printFormatted("WARNING: Failed to delete file '%s';", file.getAbsolutePath());
        reporter.printFormatted("WARNING: Please delete this file manually to enable access to repositories.");
    }

    /**
     * Only stores the dates; reportRegistration decides later what to print.
     */
    public void registrationChecked(RegistrationInfo info, Date registrationDate, Date expirationDate) {
        this.registrationDate = registrationDate;
        this.expirationDate = expirationDate;
    }

    public void registrationMessages(List registrationEntries) {
        this.registrationEntries.addAll(registrationEntries);
    }

    /**
     * Registration messages take priority. Without them, an EAP build with an expiration date
     * shows that date, and otherwise a set registration date leads to the not-registered notice;
     * with none of these, nothing is printed.
     */
    public void reportRegistration() {
        if (!registrationEntries.isEmpty()) {
            printImportantRegistration();
        } else {
            ProductInfo info = ProductInfo.current();
            if (info.isEap() && expirationDate != null) {
                printEapExpiration();
            } else if (registrationDate != null) {
                printNotRegistered();
            }
        }
    }

    private void printImportantRegistration() {
        reporter.printEmptyLine();
        reporter.printFormatted("WARNING: Important information on %s registration:", ProductInfo.current().getName());
        for (Iterator entryIterator = registrationEntries.iterator(); entryIterator.hasNext();) {
            RegistrationEntry entry = (RegistrationEntry) entryIterator.next();

            reporter.printFormatted(entry.getMessage());
        }
    }

    private void printEapExpiration() {
        reporter.printEmptyLine();

        // Medium date style in the default locale.
        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        reporter.printFormatted(
                "This EAP build registration key expires on %s.\n" +
                "Upon registration key expiration %s will remain fully functional.",
                format.format(expirationDate),
                ProductInfo.current().getName()
        );
    }

    private void printNotRegistered() {
        reporter.printEmptyLine();
        reporter.printFormatted(
                "Your copy of %1$s is not registered for repository at '%2$s'.\n" +
                "You may use %1$s for evaluation purposes.\n" +
                "\n" +
                "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
                "Registration is free for Open Source, Educational and Startup projects.",
                ProductInfo.current().getName(),
                config.getSvnLocation(),
                ProductInfo.current().getDomain()
        );
    }

    /**
     * Ends the progress line, then prints to the error output how to resume: the product command
     * followed by the original repository argument.
     */
    public void installInterrupted() {
        reporter.printProgress(null);

        reporter.printErrorLine("");
        reporter.printErrorLine("");

        reporter.printRedError("INSTALLATION INTERRUPTED");
        reporter.printErrorLine("");
        reporter.printErrorLine("You may continue installation later by running a command:");
        reporter.printErrorIndented(ProductInfo.current().getCommandName() + " " + cloneCommand.getRepositoryArgument());
    }

    public void installFailed() {
        reporter.printProgress(null);
        reporter.printEmptyLine();

        reporter.printRed("INSTALLATION FAILED");
        reporter.printEmptyLine();
    }

    public void changesRolledBack() {
        reporter.printFormatted("All changes made to your Subversion repository have been rolled back.");
        reporter.printEmptyLine();
    }
}
