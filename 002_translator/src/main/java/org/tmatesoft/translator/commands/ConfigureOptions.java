package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Options of configure: the Subversion repository path and --minimal-revision.
 */
public class ConfigureOptions extends RepositoryPathOption {

    public static final Option CONFIGURE_OPTION = Option.create("minimal-revision", null, true);

    public ConfigureOptions(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean longForm) {
        return createOption(name, longForm, Collections.singletonList(CONFIGURE_OPTION));
    }

    /**
     * The path is the repository; only a wrong number of paths is an error, reported as
     * RepositoryPathOption reports it.
     */
    @Override
    protected void validate() throws UsageException {
        if (getArguments().size() != 1) {
            super.validate();
        }
        getRevision();
    }

    public File getConfigFile() {
        return getRepositoryFile().getAbsoluteFile();
    }

    public String getRepositoryArgument() {
        return getArguments().get(0);
    }

    /**
     * The minimal revision to translate from, or -1 when none is given.
     */
    public long getRevision() throws UsageException {
        final String value = getValue(CONFIGURE_OPTION);
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw UsageException.create("Invalid revision '%s'.", value);
        }
    }
}
