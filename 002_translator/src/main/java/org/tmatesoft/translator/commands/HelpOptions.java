/*
 * Reads help's arguments against the option set of HelpCommand.HELP_COMMAND and separates listing
 * every command from describing the named ones.
 */
package org.tmatesoft.translator.commands;

import java.util.List;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Arguments of help: none to list every command, or the names of the commands to describe.
 */
public class HelpOptions extends ArgumentParser {

    public HelpOptions(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean longForm) {
        return createOption(name, longForm, HelpCommand.HELP_COMMAND.getOptions());
    }

    public boolean isListAll() {
        return getArguments().isEmpty();
    }

    @Override
    public boolean hasCommandName() {
        // Only exactly one argument counts as a command name; with two or more this is false, and
        // getCommandNames returns them all.
        return getArguments().size() == 1;
    }

    @Override
    public String getCommandName() {
        // Throws IndexOutOfBoundsException when there are no arguments, so check hasCommandName
        // first.
        return getArguments().get(0);
    }

    public List<String> getCommandNames() {
        return getArguments();
    }
}
