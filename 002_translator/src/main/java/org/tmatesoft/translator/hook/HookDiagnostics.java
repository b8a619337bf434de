/*
 * Runs a self-test of the hook daemon. In its normal mode it makes sure a Subversion repository
 * with the translator installed exists at the given path. It then repeatedly opens a connection
 * with a timeout, reads the daemon's pid and port, records the pid and logs how long each round
 * took. With the start option it instead runs as an ordinary daemon hook and then waits for the
 * pid file to disappear; with noop it does nothing. run must set testRepository before
 * createConfig or createLogLocation are reached, and it deletes a repository that it created
 * itself.
 */
package org.tmatesoft.translator.hook;


import java.io.File;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.SubGit;
import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.hooks.DaemonConfig;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * <code>HookDiagnostics</code> is a diagnostics hook that repeatedly
 * tests daemon launch and connection against a test repository.
 */
public class HookDiagnostics extends DaemonHook {

    public static final String HOOK_NAME = "test";

    /**
     * Used when the times option is missing or not a number.
     */
    static final int DEFAULT_TIMES = 8;
    /**
     * Minutes, used when the wait option is missing or not a number; once converted to
     * milliseconds it is also the connection timeout.
     */
    static final int DEFAULT_WAIT_MINUTES = 30;

    static final Option REPOSITORY_OPTION = Option.create("repository", null, true, false);
    static final Option TIMES_OPTION = Option.create("times", null, true, false);
    static final Option WAIT_OPTION = Option.create("wait", null, true, false);
    static final Option NOOP_OPTION = Option.create("noop", null, false, false);
    /**
     * Private, so DaemonHookArgs cannot test it; only this class switches mode on it.
     */
    private static final Option START_OPTION = Option.create("start", null, false, false);

    /**
     * Shared with DaemonHookArgs, which resolves every option name against this set.
     */
    static final CommandInfo OPTIONS = new CommandBuilder().withName(HOOK_NAME)
            .withOption(REPOSITORY_OPTION)
            .withOption(TIMES_OPTION)
            .withOption(WAIT_OPTION)
            .withOption(NOOP_OPTION)
            .withOption(START_OPTION)
            .build();

    public static CommandFactory createFactory() {
        // Binds the descriptor to DaemonHookArgs as the parsed arguments and to this class as the
        // process.
        return ReflectiveCommandFactory.of(OPTIONS, DaemonHookArgs.class, HookDiagnostics.class);
    }

    /**
     * Null until run assigns it; createConfig and createLogLocation throw while it is null.
     */
    private File testRepository;
    private boolean repositoryCreated;

    public HookDiagnostics(DefaultProcessEnvironment environment, DaemonHookArgs args) {
        super(environment, args);
        this.testRepository = null;
        this.repositoryCreated = false;
    }

    @Override
    public void run() {
        final DaemonHookArgs args = (DaemonHookArgs) getHookArgs();
        // Checked first, so noop wins over start and no repository path is read.
        if (args.hasOption(NOOP_OPTION)) {
            return;
        }

        if (args.hasOption(START_OPTION)) {
            // Set before super.run because createConfig and createLogLocation throw while it is
            // null.
            this.testRepository = args.getRepositoryDir();
            super.run();

            try {
                // A configuration failure here is only printed, so the hook still returns
                // normally.
                waitForShutdown(getRuntimeInfo().getPidFile());
            } catch (ConfigException e) {
                e.printStackTrace();
            }
        } else {
            // Errors are logged at every level under the name test-hook in the current working
            // directory.
            ErrorLogger.configure("test-hook", new File("").getAbsoluteFile(), Level.ALL, true, false);
            this.testRepository = args.getRepositoryDir();

            // The finally block removes a repository created here even when its install or a test
            // fails.
            try {
                createTestRepository();

                final DaemonConfig config = getRuntimeInfo();
                // Points the log location at the daemon's pid file before any launch test runs.
                getLogLocation().applyPidFile(config.getPidFile());
                runDaemonTests();
            } finally {
                if (repositoryCreated) {
                    SVNFileUtil.deleteAll(testRepository, true);
                }
            }
        }
    }

    @Override
    protected Packet createRequest() throws TranslatorException {
        // Outside start mode this always throws, so only the start mode sends a request.
        if (!((DaemonHookArgs) getHookArgs()).hasOption(START_OPTION)) {
            throw TranslatorException.create("Hook diagnostics doesn't send packets to daemon");
        }
        final CommandLineBuilder builder = new CommandLineBuilder();
        // The request carries only the hook name and no arguments.
        builder.setCommandName(HOOK_NAME);

        return Packet.of(builder.build());
    }

    @Override
    protected void applySettings(RepositoryState repositoryState) throws TranslatorException {
        // Always throws, so no repository state is applied for this hook.
        throw TranslatorException.create("Hook diagnostics doesn't check error report");
    }

    @Override
    protected int getResultCode() {
        return 0;
    }

    @Override
    @SneakyThrows
    protected ProcessConfig createConfig() {
        // @SneakyThrows lets the checked TranslatorException escape a method that declares none.
        if (testRepository == null) {
            throw TranslatorException.create("Test repository is not generated");
        }
        return ProcessConfig.load(testRepository);
    }

    @Override
    @SneakyThrows
    protected LogLocation createLogLocation(ProcessConfig config) {
        if (testRepository == null) {
            throw TranslatorException.create("Test repository is not generated");
        }
        return LogLocationFactory.create(getConfig());
    }

    @SneakyThrows
    private void createTestRepository() {
        final TranslationRepository translationRepository = TranslationRepository.open(getConfig(), getLauncher());
        // An existing repository is reused untouched, and repositoryCreated stays false, so the
        // finally block in run leaves it in place.
        if (translationRepository.isSvnRepository()) {
            return;
        }
        // Set before create and install, so a failure in either still lets run delete the partial
        // repository.
        repositoryCreated = true;
        translationRepository.create(StorageFormat.DEFAULT);
        getLogger().log("New Subversion repository created at '%s'", getRepositoryPath());
        final SubGit subGit = new SubGit();
        // Runs the install command in-process; any nonzero exit code aborts the test with the
        // product version in the message.
        if (subGit.execute("install", getRepositoryPath().getAbsolutePath()) != 0) {
            throw TranslatorException.create("Failed to install %s into repository %s", ProductInfo.getInstance().getVersion(), getRepositoryPath());
        }
    }

    private void runDaemonTests() {
        // getTimes is re-read on each pass, and with times 0 or below no test runs. Numbering
        // starts at 0, so the default 8 logs #0 through #7.
        for (int i = 0; i < ((DaemonHookArgs) getHookArgs()).getTimes(); i++) {
            getLogger().log("Running daemon launch test #%s with timeout %s minutes", i, ((DaemonHookArgs) getHookArgs()).getWaitMinutes());
            runDaemonLaunchTest();
        }
    }

    @SneakyThrows
    private void runDaemonLaunchTest() {
        // The start time is taken before the connection wait, so the logged total includes it.
        final long start = System.currentTimeMillis();
        try {
            // The timeout is the wait option in milliseconds, 1,800,000 by default.
            final Connection socket = connect(((DaemonHookArgs) getHookArgs()).getWaitMillis());
            if (socket == null) {
                throw TranslatorException.create("Failed to open socket");
            }
            // The inner finally closes the socket even when the daemon info is missing or invalid.
            try {
                getLogger().log("Opened connection:");
                final DaemonInfo info = readDaemonInfo();
                if (info == null || !info.isValid()) {
                    throw TranslatorException.create("Failed to read pid file");
                }
                getLogger().log("pid  = %s", info.getPid());
                getLogger().log("port = %s", info.getPort());
            } finally {
                socket.close();
            }
        } finally {
            // Runs even after a failed connection. The pid is read again and written only when
            // valid, and a read failure is logged, not thrown, so the original exception still
            // propagates.
            try {
                final DaemonInfo info = readDaemonInfo();
                if (!info.isValid()) {
                    ErrorLogger.getInstance().log("Daemon generated invalid descriptor %s", info);
                }
                if (info.isValid()) {
                    getLogLocation().writePid(info.getPid());
                }
            } catch (TranslatorException e) {
                ErrorLogger.getInstance().log(e);
            }
            getPidFile().close();
            // Elapsed time is measured on the wall clock from before the connection to after the
            // pid file is closed.
            final long end = System.currentTimeMillis();
            getLogger().log("Total test time: %s milliseconds", end - start);
        }
    }

    // Polls every 10 ms for up to 30 seconds until the pid file disappears.
    private static void waitForShutdown(File pidFile) {
        // The loop counts sleeps, not elapsed time, so the 30-second limit is 3000 passes of 10
        // ms. An interrupt is logged and the loop keeps polling.
        long totalWaitTime = 0;
        while (pidFile.exists() && totalWaitTime < 30000) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                ErrorLogger.getInstance().log(e);
            }
            totalWaitTime += 10;
        }
        if (pidFile.exists()) {
            ErrorLogger.getInstance().log("Daemon failed to shut down in 30 seconds, pid file still exists: " + pidFile);
        }
    }
}
