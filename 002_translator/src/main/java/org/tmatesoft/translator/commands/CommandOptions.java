/*
 * Parses the options of the default, unnamed command. Option names are resolved against the
 * version command's option list, and any leftover positional argument is a usage error. isVersion
 * and isDefaultCommand report which of the two cases the parsed input asks for.
 */
package org.tmatesoft.translator.commands;

import java.util.Iterator;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class CommandOptions extends ArgumentParser {

    public CommandOptions(CommandArgs commandArgs) throws TranslatorException {
        super(commandArgs);
    }

    @Override
    protected Option createOption(String arg, boolean longArg) {
        return createOption(arg, longArg, VersionCommand.versionCommand.getOptionList());
    }

    @Override
    protected void validate() throws UsageException {
        if (!getArguments().isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("Unexpected command arguments:");
            for (Iterator iterator = getArguments().iterator(); iterator.hasNext();) {
                String path = (String) iterator.next();
                message.append(' ');
                message.append(path);
            }
            throw UsageException.create(message.toString());
        }
    }

    final boolean isVersion() {
        return hasOption(VersionCommand.versionOption);
    }

    /**
     * True when neither the version option nor a command name was given.
     */
    final boolean isDefaultCommand() {
        return !isVersion() && !hasCommandName();
    }
}
