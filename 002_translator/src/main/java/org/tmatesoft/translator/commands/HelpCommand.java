/*
 * Prints help from the command registry. It shows either a usage listing of all registered
 * commands, or detailed help for one named command or for each of a list of names. An unknown name
 * ends with a UsageException, and factory builds the HelpFactory that hands the registry to the
 * command.
 */
package org.tmatesoft.translator.commands;

import java.util.Iterator;

import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class HelpCommand extends CommandProcess {

    /**
     * Describes the help command itself, registered under the name 'help'.
     */
    static final CommandInfo HELP_COMMAND = new CommandBuilder()
            .withName("help")
            .build();

    public static HelpFactory factory(final CommandRegistry registry) {
        return new HelpFactory(registry);
    }

    private final CommandRegistry registry;
    
    public HelpCommand(CommandContext context, HelpOptions options, CommandRegistry registry) {
        super(context, options);
        this.registry = registry;
    }

    @Override
    public void execute() throws TranslatorException {

        // The list-all flag wins over any name, and a single command name comes next. Otherwise
        // each name from getCommandNames is shown in order, and an empty list prints nothing.
        if (((HelpOptions) getOptions()).isListAll()) {
            listAllCommands();
        } else if (((HelpOptions) getOptions()).hasCommandName()) {
            showCommand(((HelpOptions) getOptions()).getCommandName());
        } else {
            // Stops at the first unknown name, after help for the names before it has already been
            // printed.
            for (Iterator it = ((HelpOptions) getOptions()).getCommandNames().iterator(); it.hasNext();) {
                String commandName = (String) it.next();
                showCommand(commandName);
            }
        }
    }

    private void listAllCommands() throws UsageException {
        getUsagePrinter().printUsage(registry.getCommandInfos());
    }

    private void showCommand(String commandName) throws TranslatorException {
        CommandInfo commandInfo = registry.getCommandInfo(commandName);
        if (commandInfo != null) {
            getUsagePrinter().printCommandHelp(commandInfo);
        } else {
            throw UsageException.create("No such command '%s'", commandName);
        }
    }
}
