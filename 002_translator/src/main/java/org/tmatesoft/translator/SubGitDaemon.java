/*
 * Sets up and runs the daemon in a fixed order. First it reads the two required options and loads
 * the process config from the given file. It then configures logging into the config's log
 * directory and opens a server socket on the loopback address. Next it records its pid, port and
 * address, and registers the hook commands it serves. Only then does it cut its standard streams
 * and hand everything to DaemonServer, which also gets the pid file, the deadline and the idle
 * timeout.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.hooks.DaemonConfig;
import org.tmatesoft.translator.hooks.DaemonServer;
import org.tmatesoft.translator.hooks.PostReceiveHook;
import org.tmatesoft.translator.hooks.PreCommitCommand;
import org.tmatesoft.translator.hooks.PreReceiveCommand;
import org.tmatesoft.translator.hooks.ShutdownCommand;
import org.tmatesoft.translator.hooks.TestDaemonHook;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.sync.ProcessConfig;

/**
 * The background process that the hooks of a repository talk to: started by a hook as
 * "--path <config file> --deadline <ms>", it serves on the loopback address until it has been idle
 * for its timeout or is asked to shut down.
 */
public class SubGitDaemon {

    public static final Option PATH_OPTION = Option.create("path", null, true);
    public static final Option DEADLINE_OPTION = Option.create("deadline", null, true);

    public static void main(String[] args) throws IOException {
        final Arguments arguments = new Arguments(new CommandLine(args));
        // Arguments.validate has already checked that both options are present before getValue is
        // called here.
        final ProcessConfig config = ProcessConfig.forConfigFile(new File(arguments.getValue(PATH_OPTION)));
        // A deadline that isn't a number throws NumberFormatException before logging is
        // configured, so that failure still reaches the console.
        final long deadline = Long.parseLong(arguments.getValue(DEADLINE_OPTION));
        ErrorLogger.configure("daemon", config.getLogDir(), Level.ALL, true, true);

        final DaemonConfig daemonConfig = LogLocationFactory.create(config).getDaemonConfig();
        // The configured port is passed as given. If it is 0, the system picks a free port, which
        // is why DaemonInfo takes getLocalPort from the bound socket. The maximum connections
        // value is the socket's backlog.
        final ServerSocket serverSocket = new ServerSocket(daemonConfig.getPort(),
                daemonConfig.getMaxConnections(), InetAddress.getLoopbackAddress());
        // The pid that ProcessHandle gives is a long and is narrowed to int here.
        final DaemonInfo info = new DaemonInfo((int) ProcessHandle.current().pid(), serverSocket.getLocalPort(),
                serverSocket.getInetAddress().getAddress());

        final CommandRegistry registry = new CommandRegistry();
        registry.addFactory(PreCommitCommand.getDescriptor());
        registry.addFactory(PreReceiveCommand.getDescriptor());
        registry.addFactory(PostReceiveHook.createDefinition());
        registry.addFactory(ShutdownCommand.getDescriptor());
        registry.addFactory(TestDaemonHook.createDefinition());

        // Streams are detached only after all setup, so a setup failure can still print. After
        // this point, only the log records what happens.
        detachStandardStreams();
        new DaemonServer(info, daemonConfig.getPidFile(), serverSocket, deadline, daemonConfig.getIdleTimeout(),
                new DefaultProcessEnvironment(), registry).run();
    }

    /**
     * The hook that started this process doesn't wait for what it would print.
     */
    private static void detachStandardStreams() throws IOException {
        // Closing the inherited streams lets a parent process reading them see their end.
        System.in.close();
        System.setIn(InputStream.nullInputStream());
        System.out.close();
        System.err.close();
        // Null sinks replace the closed streams, so later prints by any code go nowhere instead of
        // to a closed descriptor.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
    }

    /**
     * Accepts only --path and --deadline, each with a value.
     */
    private static class Arguments extends ArgumentParser {

        private static final List<Option> OPTIONS = Arrays.asList(PATH_OPTION, DEADLINE_OPTION);

        Arguments(CommandArgs args) {
            super(args);
        }

        @Override
        protected Option createOption(String name, boolean longForm) {
            // Only names in OPTIONS are recognized; any other option name is resolved against this
            // list alone.
            return createOption(name, longForm, OPTIONS);
        }

        @Override
        protected void validate() {
            // Each option that is absent is passed to reportMissingOption.
            for (Option option : OPTIONS) {
                if (!hasOption(option)) {
                    reportMissingOption(option);
                }
            }
        }
    }
}
