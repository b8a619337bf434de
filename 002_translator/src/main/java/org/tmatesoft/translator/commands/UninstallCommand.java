/*
 * Implements the uninstall command. It prints the version header through an UninstallReporter,
 * opens the translation repository from the configured file and asks it to uninstall. It passes
 * whether configuration should also be removed, along with the reporter as listener. The command
 * is applicable only when neither status-only nor remove-config is set.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class UninstallCommand extends AbstractCommand<UninstallOptions> {

    public static final CommandInfo uninstallCommand = new CommandBuilder().withName("uninstall").withOption(UninstallOptions.UNINSTALL_OPTION).build();

    public static ReflectiveCommandFactory createInfo() {
        return ReflectiveCommandFactory.of(uninstallCommand, UninstallOptions.class, UninstallCommand.class);
    }

    public UninstallCommand(CommandContext context, UninstallOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws TranslatorException {
        // The reporter is created and begins its report before the repository is opened, so the
        // version header prints even if opening fails.
        final UninstallReporter uninstaller = new UninstallReporter(getConsole(), getOptions());
        uninstaller.beginReport();

        final ProcessConfig config = ProcessConfig.forFile(getOptions().getConfigFile());
        TranslationRepository.open(config, getReporter())
                .uninstall(getOptions().isRemoveConfig(), uninstaller);

        // Reached only if uninstall returns normally. On an exception the out-of-sync message is
        // not printed.
        uninstaller.reportOutOfSync();
    }

    @Override
    public boolean isApplicable() {
        // For example, setting remove-config alone makes this false, whatever the status-only
        // option holds.
        return !getOptions().isStatusOnly() && !getOptions().isRemoveConfig();
    }
}
