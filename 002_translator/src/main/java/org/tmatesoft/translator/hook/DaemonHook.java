/*
 * Runs a repository hook as a client of a background daemon. run sets up error logging and
 * attaches the launcher to the configured log file, then execute stores what executeHook returns.
 * executeHook compares installation formats, applies any stored repository state, sends one
 * request packet built by a subclass and interprets the daemon's reply. connect holds the pid-file
 * lock while it reads the recorded daemon info, discards it when that process is gone, launches a
 * new daemon when needed and opens a socket. run sorts failures by exception type, reports each to
 * the console and rethrows. Subclasses supply the request, the handling of repository state and
 * the result code.
 */
package org.tmatesoft.translator.hook;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.AbstractProcessContext;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.sync.LicenseValidator;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.RepositoryFormat;
import org.tmatesoft.translator.sync.RepositoryLayout;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.process.LockFile;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.DaemonException;
import org.tmatesoft.translator.util.HookException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;
import org.tmatesoft.translator.util.WarningException;

public abstract class DaemonHook extends AbstractProcessContext {

    /**
     * Launch timeout in milliseconds, used by launchDaemon when the configured timeout is zero or
     * negative.
     */
    public static final int defaultTimeout = 10 * 60 * 1000;//10 minutes
    public static final int maxAttempts = 10;
    /**
     * Milliseconds allowed for the socket connect in createSocket; reads use a separate timeout.
     */
    private static final int connectTimeout = 1000;
    private static final int exitOk = 0;

    /**
     * Created lazily by getPidFile and then reused for the life of this hook.
     */
    private PidFile pidFile = null;
    /**
     * Filled lazily by getSettings; while the state file yields null, every call reads it again.
     */
    private RepositoryState settings;
    /**
     * Stays exitOk unless execute finishes without throwing.
     */
    private int exitCode = exitOk;

    protected DaemonHook(DefaultProcessEnvironment env, Command command) {
        super(env, command);
    }

    /**
     * What executeHook returned in run, the exit code of the hook's process.
     */
    public int getExitCode() {
        return exitCode;
    }

    private String getHookName() {
        return getCommand().getName();
    }

    protected PidFile getPidFile() throws TranslatorException {
        if (pidFile == null) this.pidFile = new PidFile(getRuntimeInfo().getPidFile());
        return pidFile;
    }

    /**
     * Exceptions never escape without first being reported: each catch hands the exception to its
     * handler, which prints to the console, and then rethrows it.
     */
    @Override
    public void run() {
        File file = null;
        LogLocation logLocation = null;

        try {
            // The config file and log location are captured before anything else, so that
            // handleUnexpected can reuse them instead of reading them again.
            file = getConfigFile();
            logLocation = getLogLocation();
            File logDir = logLocation.getLogDir();
            ErrorLogger.configure(getHookName() + "-hook", logDir, Level.ALL, true, true);
            getLauncher().attach(getConfig().getLogFile());
            execute();
        } catch (ConfigException e) {
            handleConfigError(e);
            throw e;
        } catch (HookException e) {
            handleHookError(e);
            throw e;
        } catch (DaemonException e) {
            handleDaemonError(e);
            throw e;
        } catch (UsageException e) {
            handleStartFailure(e);
            throw e;
        } catch (WarningException e) {
            handleWarning(e);
            throw e;
        } catch (TranslatorException e) {
            handleUnexpected(e, file, logLocation);
            throw e;
        } catch (Throwable e) {
            handleUnexpected(e, file, logLocation);
            throw TranslatorException.of(e);
        }
    }

    @Override
    protected void execute() throws TranslatorException {
        exitCode = executeHook();
    }

    /**
     * A disabled translation returns exitOk without contacting the daemon; every other path either
     * throws or returns after a full request and reply exchange.
     */
    protected int executeHook() throws TranslatorException {
        checkInstallation(getConfig());
        checkSettings();
        if (!isEnabled()) {
            ErrorLogger.getInstance().info("Translation disabled, exiting.");
            return exitOk;
        }

        Packet request = createRequest();
        MessageCollector collector = new MessageCollector();
        Packet response = sendRequest(request, collector);
        // Settings are applied a second time after the reply. If the state file held nothing
        // before the request, getSettings reads it again here and can pick up state written during
        // the exchange.
        checkSettings();

        String message = collector.getMessage();

        // Collected daemon messages are printed before the reply type is checked, so they are
        // shown even when the reply is a warning or an error.
        if (message != null) getReporter().printMessage(message);
        if (response == null) {
            throw TranslatorException.of("'%s' hook failed to read daemon response", getHookName());
        } else if (response.getType() == PacketType.WARNING) {
            // The text is null when the reply's field is missing or blank.
            String text = getWarningText(response);
            throw new WarningException(text);
            // message may be null
        } else if (response.getType() == PacketType.ERROR) {
            throw TranslatorException.of(getErrorText(response));
        } else if (response.getType() == PacketType.SKIP) {
            throw TranslatorException.of("'%s' packet sent by '%s' hook has been reject by the daemon",
                    request.getName(), getHookName());
        } else if (response.getType() != PacketType.OK) {
            throw TranslatorException.of("'%s' hook received packet of unknown type '%s'",
                    getHookName(), response.getType());
        }

        // An OK reply with no messages gives exitOk; an OK reply that came with messages takes the
        // subclass's result code.
        return message == null ? exitOk : getResultCode();
    }

    /**
     * Translation is enabled when no repository state exists. With state present, both the Git
     * side and the Subversion side must be open.
     */
    protected boolean isEnabled() {
        if (getSettings() == null) return true;
        boolean gitOpen = getSettings().isGitOpen();
        boolean svnOpen = getSettings().isSvnOpen();
        ErrorLogger.getInstance().log("Error report found; Git open: %s; Svn open: %s", gitOpen, svnOpen);
        return gitOpen && svnOpen;
    }

    /**
     * The check is skipped when no product info is found under the Git directory. Otherwise the
     * format recorded there must equal the format read from the Subversion directory.
     */
    private void checkInstallation(ProcessConfig config) throws TranslatorException {
        File svnDir = config.getSvnDir();
        File gitDir = config.getGitDir();

        RepositoryFormat svnFormat = RepositoryFormat.read(svnDir);
        ProductInfo info = ProductInfo.loadFrom(gitDir);
        if (info == null) return;

        if (!info.getDefaultFormat().equals(svnFormat)) {
            ProductInfo current = ProductInfo.current();
            throw TranslatorException.of(
                    "%s installation is inconsistent. Please, reinstall %s into repository at '%s'.",
                    current.getName(), current.getName(), config.getRepositoryPath());
        }
    }

    /**
     * The log file path shown to the user comes from the repository layout of the file that failed
     * to parse.
     */
    private void handleConfigError(ConfigException e) {
        ErrorLogger.getInstance().log(e);
        String text = ConsoleReporter.collectMessages(e);

        File logsDir = RepositoryLayout.forDirectory(e.getFile()).getLogsDir();
        File logFile = ErrorLogger.getInstance().logFileFor(logsDir, getHookName() + "-hook");

        File file = e.getFile();
        getReporter().printInvalidGitConfig(file, logFile, text);
    }

    /**
     * When the failing file cannot be loaded, a default config for it is used, so a log file path
     * can still be shown.
     */
    private void handleHookError(HookException e) {
        ErrorLogger.getInstance().log(e);

        File file = e.getFile();
        ProcessConfig config;
        try {
            config = ProcessConfig.load(file);
        } catch (TranslatorException ex) {
            config = ProcessConfig.createDefault(file);
        }
        File logDir = config.getLogDir();
        File logFile = ErrorLogger.getInstance().logFileFor(logDir, getHookName() + "-hook");

        String text = ConsoleReporter.collectMessages(e);
        getReporter().printInvalidSvnConfig(file, logFile, text);
    }

    /**
     * Unlike the other handlers, this one only prints and does not write to the error log.
     */
    protected void handleDaemonError(DaemonException e) {
        getEnvironment()
                .getReporter().printRepositoryError(e.getFile(), e.getState());
    }

    private void handleStartFailure(UsageException e) {
        ErrorLogger.getInstance().log(e);

        getReporter().printError("Failed to start %s hook", getHookName());

        String text = ConsoleReporter.collectMessages(e);
        getReporter().printError(text);
    }

    private void handleWarning(WarningException e) {
        ErrorLogger.getInstance().log(e);
        getReporter().printErrorReport(e.getMessage());
    }

    /**
     * If run failed before the config file or the log location was obtained, each is fetched again
     * here. A failure while fetching is logged, and null is passed on to the reporter.
     */
    private void handleUnexpected(Throwable e, File file, LogLocation logLocation) {
        ErrorLogger.getInstance().log(e);
        if (file == null) try {
            file = getConfigFile();
        } catch (TranslatorException ex) {
            ErrorLogger.getInstance().log(ex);
        }
        if (logLocation == null) try {
            logLocation = getLogLocation();
        } catch (TranslatorException ex) {
            ErrorLogger.getInstance().log(ex);
        }

        String text = ConsoleReporter.collectMessages(e);
        getReporter().printTemporaryError(file, logLocation, text);
    }

    protected abstract Packet createRequest() throws TranslatorException;

    protected abstract void applySettings(RepositoryState settings) throws TranslatorException;

    protected abstract int getResultCode();

    /**
     * With native support enabled, the JNA Native class is loaded first and the job runs on its
     * own thread, so it overlaps with the daemon exchange. Otherwise the job runs only when the
     * returned callable is called.
     */
    protected Callable getLicenseTask() {
        if (getLogLocation().isNativeEnabled()) {
            preloadClass(Native.class);
            return startAsyncTask();
        } else {
            return new JobListCallable(this);
        }
    }

    /**
     * Forces the class to be loaded and initialized now; any failure is only logged.
     */
    private static void preloadClass(Class type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    /**
     * Returns null if submitting the job throws.
     */
    private Callable startAsyncTask() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future future = executor.submit(new JobListCallable(this));
            return new TimedFutureCallable(this, future);
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        } finally {
            // shutdown lets the submitted job finish but accepts no new work, so the single worker
            // thread ends once the job is done.
            executor.shutdown();
        }
        return null;
    }

    /**
     * Opens the translation repository and returns the violations found by its license validator
     * for the current log location.
     */
    protected List loadRefs() throws TranslatorException {
        TranslationRepository rep = TranslationRepository.open(getConfig(), getLauncher());
        LicenseValidator validator = rep.newLicenseValidator();
        validator.setLocation(getLogLocation());
        return validator.collectViolations();
    }

    /**
     * Reads the packet field at index path {1, 0}. A blank or whitespace-only value becomes null.
     */
    private static String getErrorText(Packet packet) {
        String text = packet.getField(new int[]{1, 0});
        if (text != null && text.trim().length() == 0) text = null;
        return text;
    }

    private static String getWarningText(Packet packet) {
        String text = packet.getField(new int[]{1, 0});
        if (text != null && text.trim().length() == 0) text = null;
        return text;
    }

    private void checkSettings() throws TranslatorException {
        RepositoryState state = getSettings();
        if (state != null) applySettings(state);
    }

    protected RepositoryState getSettings() {
        if (settings == null) this.settings = RepositoryState.of(getLogLocation().getStateFile());
        return settings;
    }

    /**
     * MESSAGE packets go to the listener, if one is given. The first packet of any other type is
     * returned, or null when nothing more arrives. The connection is closed on every path.
     */
    protected Packet sendRequest(Packet request, PacketListener listener) throws TranslatorException {
        Connection connection = connect(getRuntimeInfo().getTimeout());
        try {
            connection.send(request);
            while (true) {
                Packet response = connection.receive();
                if (response == null || response.getType() != PacketType.MESSAGE) return response;
                if (listener != null) listener.onMessage(response);
            }
        } finally {
            connection.close();
        }
    }

    protected DaemonInfo readDaemonInfo() throws TranslatorException {
        return getPidFile().readDaemonInfo();
    }

    /**
     * The pid file is deleted first, so waiting afterwards only sees info written by the new
     * daemon. With a timeout of 0, the deadline is now plus 600000 ms; the daemon gets the same
     * absolute deadline that the wait uses.
     */
    private DaemonInfo launchDaemon(int timeout) throws TranslatorException {
        getPidFile().deletePidFile();

        File file = getConfigFile();
        String classpath = getLauncher().getClasspath();
        if (timeout <= 0) timeout = defaultTimeout;
        long deadline = System.currentTimeMillis() + timeout;

        CommandLineBuilder builder = new CommandLineBuilder();
        builder.addOptionWithValue(SubGitDaemon.PATH_OPTION, getConfigFile().getAbsolutePath());
        builder.addOptionWithValue(SubGitDaemon.DEADLINE_OPTION, String.valueOf(deadline));
        CommandLine commandLine = builder.build();

        List<String> list = new ArrayList<String>();
        // An option without a leading dash becomes a system property: "a=b" becomes "-Da=b", while
        // "-Xmx512m" is kept as it is.
        for (String option : (List<String>) getRuntimeInfo().getJvmOptions()) {
            if (!option.startsWith("-")) option = "-D" + option;
            list.add(option);
        }
        ErrorLogger.getInstance().log("Launching daemon, classpath: %s\njava options: %s\nworking directory: %s\n" +
                "launch timeout: %s\narguments: %s",
                classpath,
                list,
                file,
                timeout,
                commandLine);

        // In launch-test mode this method never returns. Every outcome ends in a WarningException
        // that carries the test output or describes its absence.
        if (getRuntimeInfo().isLaunchTest()) {
            String output = getLauncher().startDaemonTest(file,
                    list,
                    SubGitDaemon.class,
                    commandLine.toTokenList(),
                    classpath);
            if (output == null) {
                throw new WarningException("Failed to launch daemon process.");
            } else if ("".equals(output.trim())) {
                throw new WarningException("Daemon process started with empty output");
            } else {
                ErrorLogger.getInstance().log("Daemon launch test: %s", output);
                throw new WarningException(output);
            }
        } else {
            if (!getLauncher().startDaemon(file, list, SubGitDaemon.class, commandLine.toTokenList(), classpath)) {
                throw TranslatorException.of("Failed to launch daemon process.");
            }
        }
        return getPidFile().waitForDaemonInfo(deadline);
    }

    /**
     * The pid-file lock is held while the daemon info is read, while a daemon is launched and
     * while the socket is opened. It is released in the finally block whether the call succeeds or
     * fails.
     */
    public Connection connect(int timeout) throws TranslatorException {
        LockFile lock = null;
        try {
            lock = getPidFile().acquireLock();
            DaemonInfo info = readDaemonInfo();
            // Valid info whose process is no longer alive is treated as missing, and its pid file
            // is removed.
            if (info.isValid() && !getLauncher().isAlive(info.getToken())) {
                getPidFile().deletePidFile();
                info = null;
            }
            if (info == null || !info.isValid()) {
                info = launchDaemon(timeout);
            }

            // With a single attempt, the catch below rethrows at once. If the info is still
            // invalid after a launch, the loop falls through to the final throw.
            int maxAttempts = 1;
            for (int i = 0; i < maxAttempts; ++i) {
                if (info.isValid()) {
                    try {
                        // A read timeout of 0 makes reads block until data arrives.
                        Connection connection = openConnection(info, 0);
                        ProductInfo product;
                        try {
                            // The first packet the daemon sends is parsed as product info. If
                            // parsing fails, the socket is closed before the error propagates.
                            product = readProductInfo(connection);
                        } catch (TranslatorException e) {
                            connection.close();
                            throw e;
                        }
                        if (product != null) {
                            ErrorLogger.getInstance().log("Daemon version is '%s-%s'.", product.getVersion(),
                                    product.getBuild());
                        }
                        return connection;
                    } catch (TranslatorException e) {
                        if (i < maxAttempts - 1) continue;
                        throw TranslatorException.of(e, "Failed to open connection to the daemon '%s'.", info);
                    }
                }
            }
            throw TranslatorException.of("Failed to open connection to the daemon '%s'.", info);
        } finally {
            ErrorLogger.getInstance().log("About to release lock: %s", lock);
            if (lock != null) lock.release();
        }
    }

    private ProductInfo readProductInfo(Connection connection) throws TranslatorException {
        return ProductInfo.parse(connection.receive());
    }

    private Connection openConnection(DaemonInfo info, int timeout) throws TranslatorException {
        try {
            Socket socket = createSocket(info.getPort(), info.getAddress(), connectTimeout, timeout);
            return new Connection(socket);
        } catch (IOException e) {
            throw TranslatorException.of(e);
        }
    }

    /**
     * The address is the raw IP address bytes taken from the daemon info. If the connect fails,
     * the socket is closed before the exception is rethrown.
     */
    private Socket createSocket(int port, byte[] address, int connectTimeout, int soTimeout) throws IOException {
        Socket socket = new Socket();
        socket.setSoTimeout(soTimeout);
        socket.setReuseAddress(true);
        try {
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Replaces the platform separator with '/', so on Windows "C:\repo\x" becomes "C:/repo/x".
     */
    protected String toUnixPath(File file) {
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }

}
