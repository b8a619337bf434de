/*
 * Parses a command line that takes exactly one positional repository path, recognizing the path
 * options from GlobalSettings. validate rejects zero or several positional arguments and reports a
 * missing repository option. getRepositoryFile reads the single positional argument, while
 * findRepositoryFile reads the value of the repository option.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.util.Preconditions;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class RepositoryPathOption extends ArgumentParser implements RepositoryPathSource {

    public RepositoryPathOption(CommandArgs args) throws TranslatorException {
        super(args);
    }

    public File getRepositoryFile() {
        List<String> paths = getArguments();
        // Fails unless exactly one positional argument exists; validate enforces the same count
        // with usage messages.
        Preconditions.checkArgument(paths.size() == 1);
        return new File(paths.get(0));
    }

    final File findRepositoryFile() {
        String path = getValue(OptionNames.REPOSITORY);
        // Returns null when the option is absent. The path is not made absolute.
        return path == null ? null : new File(path);
    }

    @Override
    protected Option createOption(String name, boolean doValidation) {
        return createOption(name, doValidation,
                GlobalSettings.INSTANCE.getPathOptions());
    }

    @Override
    protected void validate() throws UsageException {
        // An empty argument list gets its own message, distinct from the message for two or more
        // paths.
        if (getArguments().isEmpty()) {
            throw UsageException.create("Subversion repository path is not specified.");
        } else if (getArguments().size() != 1) {
            throw UsageException.create("More than one path specified.");
        }

        if (findRepositoryFile() == null) {
            reportMissingOption(OptionNames.REPOSITORY);
        }
    }

}
