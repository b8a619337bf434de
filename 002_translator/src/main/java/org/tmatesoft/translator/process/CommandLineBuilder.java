/*
 * Collects a command name and argument tokens in call order and hands them to the package
 * CommandLine constructor. build passes this builder's own list without copying, so arguments
 * added after build also appear in the built CommandLine.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class CommandLineBuilder {

    private String commandName;
    private List args;

    public CommandLineBuilder() {
        commandName = null;
        args = new ArrayList();
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void addOption(Option option) {
        Preconditions.checkArgument(!option.hasValue());
        args.add(option.toArgument());
    }

    /**
     * The option must declare a value; the option token and its value are added as two separate
     * tokens.
     */
    public void addOptionWithValue(Option option, String value) {
        Preconditions.checkArgument(option.hasValue());
        args.add(option.toArgument());
        args.add(value);
    }

    public void addArgument(String argument) {
        args.add(argument);
    }

    public CommandLine build() {
        return new CommandLine(commandName, args);
    }
}
