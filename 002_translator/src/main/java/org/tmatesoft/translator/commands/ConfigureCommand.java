/*
 * Implements the configure command. It loads the process config from the options' config file,
 * opens the translation repository and runs a configurer set up with the remote revision, mapping
 * rules, storage format and progress. A listener brackets the run with begin, then complete or
 * abort. On any failure the mapping rules are rolled back if they report being configured, and the
 * original failure is rethrown.
 */
package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.CommandInfo;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.RepositoryConfigurer;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigureCommand extends AbstractCommand<ConfigureOptions> {

    public static final CommandInfo configureCommand = new CommandBuilder().withName("configure").withOption(ConfigureOptions.CONFIGURE_OPTION).build();

    public static CommandFactory createInfo() {
        return ReflectiveCommandFactory.of(configureCommand, ConfigureOptions.class, ConfigureCommand.class);
    }

    public ConfigureCommand(CommandContext context, ConfigureOptions options) {
        super(context, options);
    }

    @Override
    protected void execute() throws TranslatorException {
        final File configFile = getOptions().getConfigFile();
        final ProcessConfig config = ProcessConfig.forFile(configFile);
        final ConfigureListener listener = new ConfigureListener(getConsole(), getOptions());

        // The repository is opened before listener.begin and outside the try block, so a failure
        // here is neither reported through abort nor rolled back.
        TranslationRepository repository = TranslationRepository.open(config, getReporter());

        listener.begin();
        try {
            RepositoryConfigurer configurer = repository.newRepositoryConfigurer();

            configurer.setRemoteRevision(getOptions());
            configurer.setMappingRules(getMappingRules());
            configurer.setStorageFormat(listener);
            configurer.setProgress(getContext());

            configurer.configure();

            listener.complete(configFile);
        } catch (Throwable th) {
            listener.abort(configFile);
            try {
                // Rollback runs only when the mapping rules report being configured; otherwise
                // abort is the listener's last call.
                if (getMappingRules().isConfigured()) {
                    listener.rollback();
                    getMappingRules().reset();
                }
            } catch (Throwable e) {
                ErrorLogger.getInstance().log(e, "An exception occurred while undoing of '%s' command.", getOptions().getCommandName());
            }

            throw TranslatorException.wrap(th);
        }
    }
}
