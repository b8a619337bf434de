/*
 * Plugs help into the registry's factory lookup. matches selects it by the name in
 * HelpCommand.HELP_COMMAND, createCommand parses the arguments into HelpOptions, and createProcess
 * builds a HelpCommand from those options and the registry, so that help can describe the
 * registered commands.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Makes help commands, which are given the registry whose commands they describe.
 */
public class HelpFactory implements CommandFactory {

    private final CommandRegistry registry;

    public HelpFactory(CommandRegistry registry) {
        this.registry = registry;
    }

    public CommandInfo getInfo() {
        return HelpCommand.HELP_COMMAND;
    }

    public boolean matches(String name) {
        return HelpCommand.HELP_COMMAND.getName().equals(name);
    }

    public Command createCommand(CommandArgs args) throws TranslatorException {
        return new HelpOptions(args);
    }

    public CommandProcess createProcess(ProcessEnvironment env, Command command) throws TranslatorException {
        // The casts require the environment to be a CommandContext and the command to be one made
        // by createCommand above; anything else throws ClassCastException.
        return new HelpCommand((CommandContext) env, (HelpOptions) command, registry);
    }
}
