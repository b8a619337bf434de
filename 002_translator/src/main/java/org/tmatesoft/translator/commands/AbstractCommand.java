package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.TranslatorContext;

/**
 * A command that a user runs, with its parsed options.
 */
public abstract class AbstractCommand<O extends Command> extends CommandProcess {

    private final CommandContext context;
    private final O options;
    private final MappingRules mappingRules = new MappingRules();

    protected AbstractCommand(CommandContext context, O options) {
        super(context, options);
        this.context = context;
        this.options = options;
    }

    @Override
    public O getOptions() {
        return options;
    }

    public CommandContext getContext() {
        return context;
    }

    public ConsoleReporter getConsole() {
        return context.getReporter();
    }

    public TranslatorContext getReporter() {
        return context.getContext();
    }

    public MappingRules getMappingRules() {
        return mappingRules;
    }

    /**
     * Whether the command takes effect with its options; a command that doesn't is still run.
     */
    public boolean isApplicable() {
        return true;
    }
}
