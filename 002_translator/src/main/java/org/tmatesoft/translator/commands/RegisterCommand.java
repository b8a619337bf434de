/*
 * Registers a key. It opens the repository named on the command line and sets up its KeyInstaller
 * with a RegistrationPrinter as the report, the committers limit and the key file, then runs it.
 * The printer's report is begun first and ended only on success. A TranslatorException first
 * prints the failure banner and is then rethrown, so the report is never ended.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.KeyInstaller;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Installs a registration key into a repository the program is installed in, and prints the
 * registration, or the failure banner before the error.
 */
public class RegisterCommand extends AbstractCommand<RegisterOptions> {

    /**
     * RegisterOptions.createOption also reads these options, so an option must be added here
     * before register accepts it.
     */
    static final CommandInfo registerCommand = new CommandBuilder().withName("register")
            .withOption(RegisterOptions.KEY_OPTION)
            .withOption(RegisterOptions.COMMITTERS_OPTION)
            .build();

    public static ReflectiveCommandFactory createInfo() {
        return ReflectiveCommandFactory.of(registerCommand, RegisterOptions.class, RegisterCommand.class);
    }

    public RegisterCommand(CommandContext context, RegisterOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws TranslatorException {
        final RegistrationPrinter printer = new RegistrationPrinter(getConsole());
        printer.beginReport();
        try {
            final KeyInstaller installer = TranslationRepository.open(getOptions().getRepositoryFile(), getReporter())
                    .newKeyInstaller();
            installer.setMode(printer);
            installer.setCommittersLimit(getOptions().getCommittersLimit());
            // The key file is looked up after the installer exists because the fallback location
            // comes from the installer's installation.
            installer.setSourceKeyFile(findKeyFile(installer));
            installer.run();
        } catch (TranslatorException e) {
            printer.reportFailure();
            throw e;
        }
        printer.endReport();
    }

    /**
     * The --key file, else the key file kept in the repository.
     */
    private File findKeyFile(KeyInstaller installer) throws UsageException {
        if (getOptions().getKeyFile() != null) {
            return getOptions().getKeyFile();
        }
        final File keyFile = installer.getInstallation().getKeyFile();
        // The stored key is used only if it is a regular file; otherwise the usage error names the
        // single path that was searched.
        if (keyFile.isFile()) {
            return keyFile;
        }
        throw UsageException.create(getConsole().formatKeyNotFound(Collections.singletonList(keyFile)));
    }
}
