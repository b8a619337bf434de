/*
 * Daemon command for the pre-commit hook. ReflectiveCommandFactory pairs the name pre-commit with
 * PreCommitHook, which parses the arguments, and with this class, which runs them. The process
 * config and log location come from the hook's repository directory. execute hands the transaction
 * id to the repository's sync queue instead of processing it here.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.CommandException;

public class PreCommitCommand extends DaemonCommand {

    static final CommandInfo PRE_COMMIT_SPEC = new CommandBuilder()
        .withName("pre-commit")
        .build();

    public static CommandFactory getDescriptor() {
        return ReflectiveCommandFactory.of(PRE_COMMIT_SPEC, PreCommitHook.class, PreCommitCommand.class);
    }

    public PreCommitCommand(DaemonCommandContext daemon, PreCommitHook command) {
        super(daemon, command);
    }

    @Override
    protected ProcessConfig createConfig() {
        return ProcessConfig.forDirectory(((PreCommitHook) getCommand()).getRepositoryDir());
    }

    @Override
    protected LogLocation createLogLocation(ProcessConfig config) {
        return LogLocationFactory.create(config);
    }

    @Override
    public void execute() throws CommandException {
        String txnId = ((PreCommitHook) getCommand()).getTransactionId();
        ErrorLogger.getLogger().info("Running pre-commit command for transaction %s.", txnId);
        // The bridge of a newly opened repository selects the SyncThread, and the daemon creates
        // and starts that thread on first use.
        getSyncQueue(getLockManager().getBridge()).addTransaction((DaemonCommandContext) getEnvironment(), txnId);
    }
}
