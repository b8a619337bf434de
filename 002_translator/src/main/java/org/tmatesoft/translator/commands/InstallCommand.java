/*
 * Runs install as one undoable step. An InstallReporter prints progress, a StorageFormat journal
 * records what is written, and the installer of the repository opened from the configured file
 * does the work. On success the registration is reported. An interruption is reported and rethrown
 * unchanged, and the journal is left alone. Any other failure is reported, the journal is rolled
 * back, and the error is rethrown wrapped as a TranslatorException.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.commands.install.StorageFormat;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.SyncInterruptedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Installs the translation into a Subversion repository: configures it when needed, creates and
 * fills the Git mirror, and installs the hooks. A failure rolls back what was written.
 */
public class InstallCommand extends AbstractCommand<CloneCommand> {

    /**
     * Install accepts CloneCommand's clone and rebuild options, and CloneCommand also parses
     * install's arguments.
     */
    public static final CommandInfo installCommand = new CommandBuilder().withName("install")
            .withOption(CloneCommand.cloneOption)
            .withOption(CloneCommand.rebuildOption)
            .build();

    public static CommandFactory createInfo() {
        return ReflectiveCommandFactory.of(installCommand, CloneCommand.class, InstallCommand.class);
    }

    public InstallCommand(CommandContext context, CloneCommand options) {
        super(context, options);
    }

    @Override
    protected void execute() throws TranslatorException {
        final InstallReporter reporter = new InstallReporter(getConsole(), getOptions());
        // The installer receives this as its storage format, which lets rollback in the catch
        // below undo what this run wrote.
        final StorageFormat journal = new StorageFormat();
        reporter.installStarted();
        try {
            TranslationRepository.open(ProcessConfig.forFile(getOptions().getConfigFile()), getReporter())
                    .newRepositoryInstaller()
                    .copyFrom(getOptions())
                    .setStrategy(reporter)
                    .setStorageFormat(journal)
                    .setProgress(getContext())
                    .install();
            reporter.reportRegistration();
        } catch (SyncInterruptedException e) {
            reporter.installInterrupted();
            throw e;
        } catch (Throwable th) {
            reporter.installFailed();
            journal.rollback();
            reporter.changesRolledBack();
            throw TranslatorException.wrap(th);
        }
    }
}
