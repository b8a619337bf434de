/*
 * Daemon command registered as test that runs without a repository. execute does nothing and no
 * version fetcher is supplied. Creating the config or the log location throws an undeclared
 * TranslatorException saying no repository is available. Its factory pairs the definition with
 * ShutdownHook as the argument type.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class TestDaemonHook extends DaemonCommand {

    private static final String TEST_NAME = "test";

    private static final CommandInfo TEST_DEFINITION =
        new CommandBuilder()
            .withName(TEST_NAME)
    .build();

    public static CommandFactory createDefinition() {
        // The constructor takes a ShutdownHook, matching the class given here.
        return ReflectiveCommandFactory.of(
            TEST_DEFINITION, ShutdownHook.class, TestDaemonHook.class);
    }

    public TestDaemonHook(DaemonCommandContext ctx, ShutdownHook command) {
        super(ctx, command);
    }

    @Override
    public void execute() {
    }

    @Override
    public VersionFetcher getVersionFetcher() {
        return null;
    }

    @Override
    protected ProcessConfig createConfig() {
        // Any path that needs the process config fails here, because a test run has no repository.
        throw sneakyThrow(TranslatorException.create("Repository is not available for daemon test"));
    }

    @Override
    protected LogLocation createLogLocation(ProcessConfig config) {
        throw sneakyThrow(TranslatorException.create("Repository is not available for daemon test"));
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the exception unchanged, so the checked TranslatorException
        // escapes without being declared.
        throw (T) thrown;
    }

}
