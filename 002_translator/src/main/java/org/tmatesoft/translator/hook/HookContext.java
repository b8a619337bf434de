/*
 * Parses the command-line arguments of a hook. The first positional argument is the repository
 * path, and the repository layout for it is opened once and then cached. Validation rejects a call
 * with no positional arguments.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.Collections;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.sync.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;

public class HookContext extends ArgumentParser {

    private RepositoryLayout repository = null;

    public HookContext(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean required) {
        // Every option created for a hook gets an empty list as its third argument.
        return createOption(name, required, Collections.emptyList());
    }

    @Override
    protected void validate() throws TranslatorException {
        if (getArguments().size() < 1) {
            throw TranslatorException.of("Invalid %s hook arguments: %s.", getName(), getArgumentsText());
        }
    }

    protected RepositoryLayout getRepository() {
        if (repository == null) {
            repository = RepositoryLayout.open(getRepositoryPath());
        }
        return repository;
    }

    protected File getRepositoryPath() {
        return new File(getArguments().get(0));
    }
}
