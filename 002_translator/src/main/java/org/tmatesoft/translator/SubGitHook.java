/*
 * Runs a single hook. It registers the pre-commit, pre-receive, post-receive and diagnostics
 * factories, builds a command from the arguments, then creates and runs its process. The exit
 * status is 1 in three cases: an unknown hook, a TranslatorException while building, or any
 * Throwable from the run. Otherwise the status comes from a DaemonHook or is 0.
 */
package org.tmatesoft.translator;

import org.tmatesoft.translator.hook.DaemonHook;
import org.tmatesoft.translator.hook.HookDiagnostics;
import org.tmatesoft.translator.hook.PostReceiveHook;
import org.tmatesoft.translator.hook.PreCommitHook;
import org.tmatesoft.translator.hook.PreReceiveHook;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * What the hook scripts of a repository run: "<hook> <hook arguments>". Its exit code is the
 * hook's: 0 lets the commit or push go on.
 */
public class SubGitHook {

    public static void main(String[] args) {
        System.exit(execute(args));
    }

    public static int execute(String... args) {
        final CommandRegistry registry = new CommandRegistry();
        registry.addFactory(PreCommitHook.getFactory());
        registry.addFactory(PreReceiveHook.getFactory());
        registry.addFactory(PostReceiveHook.getFactory());
        registry.addFactory(HookDiagnostics.createFactory());
        final CommandProcess process;
        try {
            final Command command = registry.createCommand(new CommandLine(args));
            // A null command is reported on stderr with all arguments joined by spaces, and the
            // hook exits with 1.
            if (command == null) {
                System.err.println("Unknown hook: " + String.join(" ", args));
                return 1;
            }
            process = registry.createProcess(new DefaultProcessEnvironment(), command);
        } catch (TranslatorException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        // Catching Throwable means errors as well as exceptions end in status 1 instead of an
        // uncaught stack trace.
        try {
            process.run();
        } catch (Throwable e) {
            // the hook has reported its failure to the user; the log keeps its cause
            ErrorLogger.getInstance().log(e);
            return 1;
        }
        // Only a DaemonHook process can give a status other than 0. Any other process that returns
        // normally counts as success.
        return process instanceof DaemonHook ? ((DaemonHook) process).getExitCode() : 0;
    }
}
