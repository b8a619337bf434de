/*
 * Daemon command for the pre-receive hook, registered under pre-receive with PreReceiveHook as its
 * argument parser.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.CommandException;

public class PreReceiveCommand extends AbstractHook {

    private static final CommandInfo PRE_RECEIVE_SPEC = new CommandBuilder()
        .withName("pre-receive")
        .build();

    public static CommandFactory getDescriptor() {
        return ReflectiveCommandFactory.of(PRE_RECEIVE_SPEC, PreReceiveHook.class, PreReceiveCommand.class);
    }

    public PreReceiveCommand(DaemonCommandContext commandEnvironment, PreReceiveHook command) {
        super(commandEnvironment, command);
    }

    @Override
    public void execute() throws CommandException {
        // Passes this command's environment to the SyncThread for the repository's bridge, which
        // the daemon starts on first use.
        getSyncQueue(getLockManager().getBridge()).preReceive((DaemonCommandContext) getEnvironment());
    }

}
