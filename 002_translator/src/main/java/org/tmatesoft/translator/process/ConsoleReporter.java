/*
 * Formats and prints the tool's user-facing text: plain output goes to the jansi-wrapped stdout
 * and every error form to its stderr, while several static format methods return strings for
 * callers to print elsewhere. Error screens are built from the templates below, filled by
 * positional specifiers with data from ProductInfo.getInstance() and from repository state. The
 * only instance state is the progress line on screen, which printProgress overwrites in place.
 * collectMessages flattens a throwable's cause chain into deduplicated lines that printException
 * and printUnexpectedError print with an error prefix.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.hook.RefUpdate;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class ConsoleReporter {

    private static final String INDENT = "    ";

    /* Templates */
    private static final String ERROR_REPORT_TEMPLATE =
            "\n" +
            "%1$s ERROR REPORT (%3$s):\n" +
            "\n" +
            "You've received this message because %1$s (%2$s) is installed in your repository\n" +
            "and an error that needs to be dealt with has occured in %1$s translation engine.\n";
    /**
     * Filled with nine positional arguments in the order error, command, repository path, product
     * name, error log, report address, Subversion state, Git state, recovery page; this template
     * reads only positions 1 and 5 to 9, and String.format ignores unread arguments, so the shared
     * order must stay aligned.
     */
    private static final String UNRECOVERABLE_TEMPLATE =
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Same nine-argument layout as UNRECOVERABLE_TEMPLATE; formatRepositoryWarning fills it and
     * returns the text instead of printing it.
     */
    private static final String WARNING_TEMPLATE =
            "WARNING:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Takes three arguments, message, Subversion state and Git state; printRepositoryError uses it
     * for warning states, without the report header.
     */
    private static final String SHORT_WARNING_TEMPLATE =
            "WARNING:\n" +
            " \t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %2$s\n" +
            "\tGit       : %3$s\n";

    /**
     * Arguments are message, command, repository path, product name, log directory and report
     * address; position 6 is printed before position 5.
     */
    private static final String TEMPORARY_ERROR_TEMPLATE =
            "TEMPORARY ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tBoth Git and Subversion repository are open for pushes or commits.\n" +
            "\tYour commit was not committed, but you may retry it.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\t  A) Address the problem if possible and then retry commit\n" +
            "\tOR\n" +
            "\t  B) Run on the server\n" +
            "\t     $ %2$s uninstall %3$s\n" +
            "\n" +
            "\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\tReport an issue at %6$s\n" +
            "\tYou may find logs on the server at '%5$s'\n" +
            "\n" +
            "THANK YOU!";

    /**
     * Uses the same argument order as TEMPORARY_ERROR_TEMPLATE but reads no position 4; position 5
     * receives a File, which prints as its path.
     */
    private static final String INVALID_SVN_TEMPLATE =
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid Subversion repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFix Subversion repository configuration,\n" +
            "\tRun on the server:\n" +
            "\t   $ %2$s install %3$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";


    /**
     * Reads positions 1, 2, 4, 5 and 6; the suggested commands show a placeholder for the
     * Subversion repository instead of position 3.
     */
    private static final String INVALID_GIT_TEMPLATE =
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid git repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFind Subversion repository linked to this Git repository on the server,\n" +
            "\tRun on that Subversion repository\n" +
            "\t  A) $ %2$s install --rebuild <subversion repository>\n" +
            "\tOR\n" +
            "\t  B) $ %2$s uninstall <subversion repository>\n" +
            "\n" +
            "\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";


    /**
     * Progress text currently displayed, INDENT included, or null when none is shown;
     * printProgress uses its length to move the cursor back over it.
     */
    private String progressText;

    /**
     * Ansi.setEnabled is static in jansi, so this switches colour for all Ansi output in the
     * process, not only for this reporter.
     */
    public ConsoleReporter() {
        setColorEnabled(true);
    }

    public void print(String s) {
        stdout().print(s);
    }

    public void printEmptyLine() {
        printFormatted("");
    }

    public void printFormatted(String s, Object... args) {
        printLine(0, s, args);
    }

    /**
     * The indent and the line both go to stderr; only the line is formatted.
     */
    public void printErrorIndented(String s, Object... args) {
        printErrorText(INDENT);
        printErrorLine(s, args);
    }

    public void printIndented(String s, Object... args) {
        print(INDENT);
        printFormatted(s, args);
    }

    public void printError(String s, Object... args) {
        printErrorLines(0, s, args);
    }

    /**
     * String.format runs only when arguments are given, so a message containing a literal '%' and
     * no arguments, such as 100%, prints unchanged instead of failing.
     */
    public void printLine(int indentLevel, String s, Object... args) {
        stdout().println(args != null && args.length > 0 ? String.format(s, args) : s);
    }

    public void printRedError(String s) {
        stderr().println(colorize(s, Ansi.Color.RED));
    }

    public void printRed(String s) {
        stdout().println(colorize(s, Ansi.Color.RED));
    }

    /**
     * Formats once, then prefixes each line with "error: ", so a\nb prints as error: a and error:
     * b. String.split drops trailing empty strings, so the final newline that collectMessages adds
     * produces no extra empty error line.
     */
    public void printErrorLines(int indentLevel, String s, Object... args) {
        String message = args != null && args.length > 0 ? String.format(s, args) : s;

        for (String line : message.split("\n")) {
            printErrorText("error: ");
            printErrorLine(line);
        }
    }

    public void printErrorText(String s) {
        stderr().print(s);
    }

    public void printErrorLine(String s, Object... args) {
        stderr().println(args != null && args.length > 0 ? String.format(s, args) : s);
    }

    /**
     * Each call asks jansi for its wrapped stream, which handles ANSI sequences for the current
     * console.
     */
    private PrintStream stdout() {
        return AnsiConsole.out();
    }

    private PrintStream stderr() {
        return AnsiConsole.err();
    }

    /**
     * When progress text is on screen, the cursor first moves left by its length and the line is
     * erased forward, so new text replaces it on the same line. Text always goes through
     * String.format, even without arguments, so a literal '%' must be written as %%. A null text
     * only erases the shown line and clears the state; null with nothing shown prints nothing. No
     * newline follows, so the cursor stays after the text.
     */
    public void printProgress(String text, Object... args) {
        Ansi ansi = Ansi.ansi();
        if (progressText != null) {
            ansi = ansi.cursorLeft(progressText.length()).eraseLine(Ansi.Erase.FORWARD);
        }
        if (text != null) {
            progressText = INDENT + String.format(text, args);
            stdout().print(ansi
                    .fg(Ansi.Color.YELLOW)
                    .render(progressText)
                    .fg(Ansi.Color.DEFAULT));
        } else if (progressText != null){
            stdout().print(ansi);
            progressText = null;
        }
    }

    /**
     * Only commands that have a name and are marked as listed appear. Each summary starts with a
     * newline and a tab, so one blank line separates the heading from the list. The list is
     * printed with no format arguments, so '%' inside summaries prints as is.
     */
    public void printUsage(List commands) throws UsageException {
        ProductInfo productInfo = ProductInfo.getInstance();
        printFormatted("usage: %s <command> [options] [args]", productInfo.getCommandName());

        printEmptyLine();
        printFormatted("Available commands:");

        final StringBuilder stringBuilder = new StringBuilder();
        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            CommandInfo command = (CommandInfo) iterator.next();
            if (command.getName() != null && command.isListed()) {
                stringBuilder.append("\n");
                stringBuilder.append("\t");
                command.appendSummary(stringBuilder);
            }
        }

        printFormatted(stringBuilder.toString());

        printEmptyLine();
        printFormatted("Type '%s help <command>' for more information on a specific command.", productInfo.getCommandName());
        printFormatted("Type '%s --version' to see the program version.", productInfo.getCommandName());

        printEmptyLine();
        printFormatted("%s is a tool for a safe and smooth migration from Subversion to Git.", productInfo.getProductName());
        printFormatted("For additional information see http://%s/", productInfo.getSiteHost());
    }

    /**
     * The command writes its own help text into the builder, which is then printed without
     * formatting.
     */
    public void printCommandHelp(CommandInfo command) throws TranslatorException {
        final StringBuilder stringBuilder = new StringBuilder();
        command.appendHelp(stringBuilder);

        printFormatted(stringBuilder.toString());
    }

    public void printVersion() {
        final ProductInfo productInfo = ProductInfo.getInstance();

        printFormatted(productInfo.getFullVersion());
        printEapWarning();

    }

    /**
     * Prints a line only for EAP builds.
     */
    private void printEapWarning() {
        final ProductInfo productInfo = ProductInfo.getInstance();
        if (productInfo.isEap()) {
            printFormatted("This is an EAP build, which you may not like to use in production environment.");
        }
    }

    public void printAbout() {
        final ProductInfo productInfo = ProductInfo.getInstance();

        printFormatted("%s", productInfo.getFullVersion());
        printEapWarning();
        printFormatted("  (c) Acme Labs 2012-2013 (http://%s/)", productInfo.getSiteHost());
    }


    /**
     * A chain without any message prints as Unknown error.
     */
    public void printException(TranslatorException e) {
        String collectedMessages = collectMessages(e);
        printError(collectedMessages.length() == 0 ? "Unknown error" : collectedMessages);
    }

    /**
     * Collected messages print first when there are any; the follow-up lines depend on whether an
     * error log file exists, which is shown by its absolute path.
     */
    public void printUnexpectedError(Throwable e, File errorLog) {
        String messages = collectMessages(e);

        if (messages.length() != 0) {
            printError(messages);
        }

        if (errorLog != null) {
            printError("Unexpected error has occurred; please report along with the logs ('%s')", errorLog.getAbsoluteFile());
            printError("  to %s, thank you!", ProductInfo.getInstance().getSupportAddress());
        } else {
            printError("Unexpected error has occurred; please report to %s, thank you!", ProductInfo.getInstance().getSupportAddress());
            printError("It was not possible to write logs.");
        }

    }

    /**
     * Walks e and its causes, splitting each message into trimmed lines and skipping a message
     * equal to the one just before it in the chain. The walk ends when a cause comes back that was
     * already visited, which includes the null cause ending a normal chain. Adjacent equal lines
     * are then merged and each line ends with a newline; no messages gives an empty string.
     * Example: RuntimeException a with cause IOException a\n b yields a, a, b, merged to a\nb\n.
     */
    public static String collectMessages(Throwable e) {
        List<String> collectedMessages = new ArrayList<String>();
        Set<Throwable> processedCauses = new HashSet<Throwable>();
        String recentMessage = null;
        while(e != null) {
            String message = e.getMessage();
            if (message != null && message.length() != 0) {
                if (recentMessage == null || !recentMessage.equals(message)) {
                    String[] messageLines = message.split("\n");
                    for (String line : messageLines) {
                        collectedMessages.add(line.trim());
                    }
                }
            }

            recentMessage = message;
            Throwable cause = e.getCause();
            // stop on cyclic cause chains
            if (processedCauses.contains(cause)) {
                break;
            }

            processedCauses.add(cause);
            e = cause;
        }

        collectedMessages = removeAdjacentDuplicates(collectedMessages);

        final StringBuilder msg = new StringBuilder();
        for (String errorLine : collectedMessages) {
            msg.append(errorLine).append('\n');
        }

        return msg.toString();
    }

    /**
     * A warning state prints only the short template; otherwise the report header and the
     * unrecoverable template follow. The error log is the state's own file when it has one, else
     * the log file ProcessConfig gives for the repository. Writability maps to READ AND WRITE or
     * READ ONLY.
     */
    public void printRepositoryError(File repositoryLocation, RepositoryState repositoryState) {
        final ProductInfo info = ProductInfo.getInstance();
        final String name = info.getProductName();
        final String homepage = String.format("http://%s/", info.getSiteHost());
        final String version = info.getFullVersion();
        final String command = info.getCommandName();
        final String error = repositoryState.getErrorMessage();
        final String repositoryPath = repositoryLocation.getAbsolutePath();
        final String reportUrl = info.getSupportAddress();

        final String gitState = repositoryState.isGitWritable() ? "READ AND WRITE" : "READ ONLY";
        final String svnState = repositoryState.isSvnWritable() ? "READ AND WRITE" : "READ ONLY";

        if (repositoryState.isWarning()) {
            printErrorLine(SHORT_WARNING_TEMPLATE, error, svnState, gitState);
        } else {
            printErrorLine(ERROR_REPORT_TEMPLATE, name, homepage, version);

            File errorLogFile = repositoryState.getErrorLogFile();
            String errorLog = errorLogFile == null ? ProcessConfig.forRepository(repositoryLocation).getLogFile().getAbsolutePath() : errorLogFile.getAbsolutePath();
            String recovery = recoveryUrl();
            printErrorLine(UNRECOVERABLE_TEMPLATE, error, command, repositoryPath, name, errorLog, reportUrl, svnState, gitState, recovery);
        }

    }

    /**
     * Gathers the same values as printRepositoryError but returns the full warning text instead of
     * printing it.
     */
    public static String formatRepositoryWarning(File repositoryLocation, RepositoryState repositoryState) {
        final ProductInfo info = ProductInfo.getInstance();
        final String name = info.getProductName();
        final String command = info.getCommandName();
        final String error = repositoryState.getErrorMessage();
        final String repositoryPath = repositoryLocation.getAbsolutePath();
        final String reportUrl = info.getSupportAddress();

        final String gitState = repositoryState.isGitWritable() ? "READ AND WRITE" : "READ ONLY";
        final String svnState = repositoryState.isSvnWritable() ? "READ AND WRITE" : "READ ONLY";

        final File errorLogFile = repositoryState.getErrorLogFile();
        final String errorLog = errorLogFile == null ? ProcessConfig.forRepository(repositoryLocation).getLogFile().getAbsolutePath() : errorLogFile.getAbsolutePath();
        final String recovery = recoveryUrl();

        return String.format(WARNING_TEMPLATE, error, command, repositoryPath, name, errorLog, reportUrl, svnState, gitState, recovery);
    }

    private static String recoveryUrl() {
        return "http://" + ProductInfo.getInstance().getSiteHost() + "/book/#recovery";
    }

    /**
     * badLogic, when given, is printed after the header verbatim, since no format arguments are
     * passed.
     */
    public void printErrorReport(String badLogic) {
        final ProductInfo productInfo = ProductInfo.getInstance();
        final String name = productInfo.getProductName();
        final String homepage = String.format("http://%s", productInfo.getSiteHost());
        final String version = productInfo.getFullVersion();

        printErrorLine(ERROR_REPORT_TEMPLATE, name, homepage, version);

        if (badLogic != null) {
            printErrorLine(badLogic);
        }
    }

    /**
     * A null repository path puts the literal SVN_REPOS_PATH into the suggested uninstall command.
     * Without a LogLocation the log directory is derived from that path, adding a slash only when
     * missing: /srv/repo becomes /srv/repo/<short name>/logs/ with the short name from
     * ProductInfo.
     */
    public void printTemporaryError(File repositoryPath, LogLocation logLocation, String errorMessage) {
        final ProductInfo productInfo = ProductInfo.getInstance();
        final String name = productInfo.getProductName();
        final String homepage = String.format("http://%s", productInfo.getSiteHost());
        final String version = productInfo.getFullVersion();

        printErrorLine(ERROR_REPORT_TEMPLATE, name, homepage, version);

        final String command = productInfo.getCommandName();
        final String repositoryName = repositoryPath == null ? "SVN_REPOS_PATH" : repositoryPath.getAbsolutePath();

        String logDirectory;
        if (logLocation == null) {
            String path = repositoryName;
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            path = path + ProductInfo.getInstance().getShortName();
            logDirectory = path + "/logs/";
        } else {
            logDirectory = logLocation.getDirectory().getPath();
        }
        final String reportUrl = productInfo.getSupportAddress();

        printErrorLine(TEMPORARY_ERROR_TEMPLATE, errorMessage, command, repositoryName, name, logDirectory, reportUrl);
    }

    /**
     * repositoryPath must be non-null since its absolute path is taken; errorLocation fills the
     * log position of the template directly.
     */
    public void printInvalidSvnConfig(File repositoryPath, File errorLocation, String problem) {
        final ProductInfo productInfo = ProductInfo.getInstance();
        final String name = productInfo.getProductName();
        final String homepage = String.format("http://%s", productInfo.getSiteHost());
        final String version = productInfo.getFullVersion();

        printErrorLine(ERROR_REPORT_TEMPLATE, name, homepage, version);

        final String command = productInfo.getCommandName();
        final String repositoryName = repositoryPath.getAbsolutePath();
        final String reportUrl = productInfo.getSupportAddress();

        printErrorLine(INVALID_SVN_TEMPLATE, problem, command, repositoryName, name, errorLocation, reportUrl);
    }

    /**
     * Passes arguments in the same order as printInvalidSvnConfig, so both templates share
     * positions.
     */
    public void printInvalidGitConfig(File repositoryPath, File errorLocation, String problem) {
        final ProductInfo productInfo = ProductInfo.getInstance();
        final String name = productInfo.getProductName();
        final String homepage = String.format("http://%s", productInfo.getSiteHost());
        final String version = productInfo.getFullVersion();

        printErrorLine(ERROR_REPORT_TEMPLATE, name, homepage, version);

        final String command = productInfo.getCommandName();
        final String repositoryName = repositoryPath.getAbsolutePath();
        final String reportUrl = productInfo.getSupportAddress();

        printErrorLine(INVALID_GIT_TEMPLATE, problem, command, repositoryName, name, errorLocation, reportUrl);
    }

    /**
     * Puts each entry's message on its own line after the fixed introduction; the raw list must
     * hold RegistrationEntry objects or the cast fails.
     */
    public static String formatRegistrationInfo(List entries) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\nYou've received this message because %s (http://%s/), is installed in your repository.\n", ProductInfo.getInstance().getProductName(), ProductInfo.getInstance().getSiteHost()));
        sb.append(String.format("Please read important information on %s registration:\n\n", ProductInfo.getInstance().getProductName()));
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            RegistrationEntry entry = (RegistrationEntry) iterator.next();
            sb.append(entry.getMessage()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Lists each search path on its own line indented by two spaces, followed by a blank line and
     * the hint about the --key option.
     */
    public String formatKeyNotFound(List searchPaths) {
        StringBuilder sb = new StringBuilder();
        sb.append("Registration key file has not been found at the following locations:\n\n");

        for (Iterator iterator = searchPaths.iterator(); iterator.hasNext();) {
            File searchPath = (File) iterator.next();
            sb.append("  ").append(searchPath).append('\n');
        }

        sb.append('\n');
        sb.append("You may specify registration key file location with the --key option.");

        return sb.toString();
    }

    public static String formatNoChangedRefs() {
        return String.format("No changed refs detected:\n" +
                "Please make sure STDIN is redirected into %s pre-receive hook", ProductInfo.getInstance().getShortName());
    }

    /**
     * The raw list must hold RefUpdate objects; each full ref name goes on its own tab-indented
     * line.
     */
    public static String formatRejectedRefs(List refUpdates) {
        StringBuilder sb = new StringBuilder();
        sb.append("Update of the following refs has been REJECTED:\n");
        for (Iterator iterator = refUpdates.iterator(); iterator.hasNext();) {
            RefUpdate refUpdate = (RefUpdate) iterator.next();
            final String refName = refUpdate.getRefName().getFullName();
            sb.append("\t").append(refName).append("\n");
        }
        return sb.toString();
    }

    /**
     * %1$s appears twice, so the product name is passed once.
     */
    public static String formatCommitRejected() {
        return String.format("Commit rejected: %1$s installation is in progress.\n" +
                "Commits will be allowed as soon as %1$s installation is completed.", ProductInfo.getInstance().getProductName());
    }

    public static String formatPushRejected() {
        return String.format("Push rejected: %1$s installation is in progress.\n" +
                "Pushes will be allowed as soon as %1$s installation is completed.", ProductInfo.getInstance().getProductName());
    }

    public static String formatOperationRejected() {
        return String.format("Operation rejected: %1$s installation is in progress.\n" +
                "Operations will be allowed as soon as %1$s installation is completed.", ProductInfo.getInstance().getProductName());
    }

    public void printMessage(String message) {
        printErrorLine(message);
    }

    public void setColorEnabled(boolean enabled) {
        Ansi.setEnabled(enabled);
    }

    /**
     * The branch path is normalized to /path or <root>, then printed indented as path : file.
     */
    public void printFileLine(File backupBranchFile, String normalizedBranchPath) {
        final String path = normalizePath(normalizedBranchPath);
        printIndented("%s : %s", path, backupBranchFile);
    }

    /**
     * Removes at most one slash from each end and then prefixes exactly one, so branches/x/
     * becomes /branches/x and //a stays //a; null, empty or / become <root>.
     */
    public static String normalizePath(String normalizedBranchPath) {
        String path = normalizedBranchPath;
        if (path != null) {
            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }

        return path == null || path.length() == 0 ? "<root>" : "/" + path;
    }

    /**
     * Quotes the value when any character is not a letter, digit, '_', '-', '.', '/' or '\': my
     * file and a=b are quoted, src/main.java is not. An empty value has no characters to test and
     * comes back unquoted.
     */
    public static String quoteIfNeeded(String value) {
        boolean needsQuotes = false;

        final char[] chars = value.toCharArray();
        for (char c : chars) {
            if (!Character.isLetterOrDigit(c) && '_' != c && '-' != c && '.' != c && '/' != c && '\\' != c) {
                needsQuotes = true;
                break;
            }
        }

        return needsQuotes ? "\"" + value + "\"" : value;
    }

    /**
     * Drops only consecutive repeats, keeping the first of each run: a, a, b, a becomes a, b, a.
     */
    private static List removeAdjacentDuplicates(List collectedMessages) {
        List result = new ArrayList(collectedMessages.size());
        String recentMessage = null;
        for (Object collectedMessage : collectedMessages) {
            String message = (String) collectedMessage;
            if (recentMessage != null && recentMessage.equals(message)) {
                continue;
            }

            result.add(message);
            recentMessage = message;
        }
        return result;
    }

    /**
     * Sets the foreground colour, renders the text and resets to the default colour so later
     * output is not tinted.
     */
    private static String colorize(String str, Ansi.Color color) {
        return Ansi.ansi().fg(color).render(str).fg(Ansi.Color.DEFAULT).toString();
    }

    /**
     * Flushes System.out and System.err.
     */
    public void flushStreams() {
        flushStream(System.out);
        flushStream(System.err);
    }

    /**
     * A null stream is skipped, and any failure while flushing is logged through ErrorLogger and
     * not rethrown.
     */
    private void flushStream(PrintStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        }
    }
}
