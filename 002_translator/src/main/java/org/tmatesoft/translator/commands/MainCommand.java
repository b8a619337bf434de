/*
 * Turns an argument array into an exit code. It parses the command line and then either prints
 * usage, rejects an unknown name, or builds the command and its process through the registry. It
 * runs the process while the cancel hook is registered. Each kind of failure is mapped to its own
 * console output and the code 1.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Runs one command line against the registry: the usage when no command and no --version is
 * given, else the named (or unnamed --version) command. Returns the exit code.
 */
public class MainCommand {

    private final CommandRegistry registry;

    public MainCommand(CommandRegistry registry) {
        this.registry = registry;
    }

    public int execute(String... args) {
        final CommandContext context = new CommandContext();
        final ConsoleReporter console = context.getReporter();
        try {
            final CommandLine commandLine = new CommandLine(args);
            // With no command name, usage is printed only in the default case decided by
            // CommandOptions; otherwise control falls through so the registry builds the unnamed
            // command, such as --version.
            if (commandLine.getName() == null) {
                if (new CommandOptions(commandLine).isDefaultCommand()) {
                    console.printUsage(registry.getCommandInfos());
                    return 0;
                }
            } else if (!registry.hasFactory(commandLine.getName())) {
                // An unknown name becomes a UsageException, so the user gets the 'help' hint
                // printed below.
                throw UsageException.create("Unknown command '%s'", commandLine.getName());
            }
            final Command command = registry.createCommand(commandLine);
            final CommandProcess process = registry.createProcess(context, command);
            // The hook is registered just before the run, and the finally unblocks it whether the
            // process succeeds or throws.
            context.registerCancelHook();
            try {
                process.run();
            } finally {
                context.unblockCancelHook();
            }
            return 0;
        } catch (UsageException e) {
            console.printException(e);
            console.printError("Type '%s help' for usage.", ProductInfo.getInstance().getCommandName());
            return 1;
        } catch (TranslatorException e) {
            ErrorLogger.getInstance().log(e);
            console.printException(e);
            return 1;
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
            console.printUnexpectedError(e, ErrorLogger.getInstance().getLogFile());
            return 1;
        } finally {
            // Because this is in finally, console output is flushed on every return path, 0 or 1.
            console.flushStreams();
        }
    }
}
