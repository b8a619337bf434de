/*
 * Command that asks the running daemon to stop at once, registered under the name shutdown.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.CommandException;

public class ShutdownCommand extends CommandProcess {

    public static final String SHUTDOWN_NAME = "shutdown";

    public static final CommandInfo SHUTDOWN_SPEC = new CommandBuilder()
        .withName(SHUTDOWN_NAME)
        .build();
    
    public static CommandFactory getDescriptor() {
        return ReflectiveCommandFactory.of(SHUTDOWN_SPEC, ShutdownHook.class, ShutdownCommand.class);
    }

    public ShutdownCommand(DaemonCommandContext daemon, ShutdownHook command) {
        super(daemon, command);
    }

    @Override
    public void execute() throws CommandException {
        // Passes checkPending and force as true, so the daemon stops immediately even though this
        // request's own connection is still counted. Another open connection, a busy sync queue or
        // an unavailable pid file lock makes it return false. The CommandException then becomes a
        // WARNING reply in runCommand.
        if (!((DaemonCommandContext) getEnvironment()).getDaemon().requestShutdown(true, true)) {
            throw new CommandException("Failed to shutdown daemon process.");
        }
    }

}
