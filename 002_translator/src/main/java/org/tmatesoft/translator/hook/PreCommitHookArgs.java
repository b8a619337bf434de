/*
 * Parses the pre-commit hook's command line, whose first two positional arguments are the
 * repository path and the transaction name, and resolves option names against the pre-commit hook
 * descriptor's options.
 */
package org.tmatesoft.translator.hook;

import java.io.File;

import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * <code>PreCommitHookArgs</code> is the descriptor of pre-commit hook
 * options and arguments.
 */
// <repo> <txn>
public class PreCommitHookArgs extends ArgumentParser {
    public PreCommitHookArgs(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean eq) {
        return createOption(name, eq, PreCommitHook.descriptor.getOptions());
    }

    @Override
    protected void validate() throws UsageException {
        // Only fewer than two arguments fail; any extra ones are accepted, and the getters below
        // read just the first two.
        if (getArguments().size() < 2) {
            throw UsageException.create("Invalid pre-commit hook arguments: %s.", this.getArgumentsText());
        }
    }

    final File getRepositoryFile() {
        // The first argument, the repository directory.
        return new File(getArguments().get(0));
    }

    final String getTxnName() {
        return getArguments().get(1);
    }
}
