/*
 * Runs the commands a user types. It registers the factories of the version, help, configure,
 * install, uninstall and register commands, then hands every argument to MainCommand.
 * MainCommand's result becomes the process exit status.
 */
package org.tmatesoft.translator;

import org.tmatesoft.translator.commands.ConfigureCommand;
import org.tmatesoft.translator.commands.HelpCommand;
import org.tmatesoft.translator.commands.InstallCommand;
import org.tmatesoft.translator.commands.MainCommand;
import org.tmatesoft.translator.commands.RegisterCommand;
import org.tmatesoft.translator.commands.UninstallCommand;
import org.tmatesoft.translator.commands.VersionCommand;
import org.tmatesoft.translator.process.CommandRegistry;

/**
 * The command-line program.
 */
public class SubGit {

    public static void main(String[] args) {
        // System.exit ends the JVM with execute's result as its status.
        System.exit(new SubGit().execute(args));
    }

    public int execute(String... args) {
        final CommandRegistry registry = new CommandRegistry();
        registry.addFactory(VersionCommand.createInfo());
        // The help factory is handed the very registry it joins, the one MainCommand later reads.
        registry.addFactory(HelpCommand.factory(registry));
        registry.addFactory(ConfigureCommand.createInfo());
        registry.addFactory(InstallCommand.createInfo());
        registry.addFactory(UninstallCommand.createInfo());
        registry.addFactory(RegisterCommand.createInfo());
        return new MainCommand(registry).execute(args);
    }
}
