/*
 * Implements the command chosen by the version option. It prints the about text when requested;
 * otherwise, when a repository is requested, it opens the repository at the given path and closes
 * it at once. With neither request it does nothing.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class VersionCommand extends AbstractCommand<VersionOptions> {

    static final Option versionOption = Option.create("version", null, false, false);

    /**
     * The cast selects the String overload of withName for a null command name.
     */
    static final CommandInfo versionCommand = new CommandBuilder().withName((String) null)
            .withOption(versionOption)
            .build();

    public static ReflectiveCommandFactory createInfo() {
        return ReflectiveCommandFactory.of(versionCommand, VersionOptions.class, VersionCommand.class);
    }

    public VersionCommand(CommandContext context, VersionOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws TranslatorException {
        if (getOptions().isAbout()) {
            getConsole().printAbout();
        } else if (getOptions().isRepositoryRequested()) {
            final RepositoryHandle handle = getContext()
                    .openRepository(getOptions().getRepositoryPath());
            // openRepository may return null, so the handle is closed only when one was actually
            // obtained.
            if (handle != null) {
                handle.close();
            }
        }
    }
}
