/*
 * Parses pre-commit hook arguments. It takes exactly two, the repository directory and the
 * transaction id; any other count is rejected with a TranslatorException.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHook implements Command {

    private final File repositoryDir;
    private final String transactionId;

    public PreCommitHook(CommandArgs args) throws TranslatorException {
        List arguments = args.getArguments();
        if (arguments.size() != 2) {
            throw TranslatorException.create("Invalid arguments for pre-commit hook %s.", arguments);
        }

        // The path is only wrapped in a File; nothing checks that the directory exists.
        repositoryDir = new File((String) arguments.get(0));
        transactionId = (String) arguments.get(1);
    }

    /**
     * Always returns the spec name pre-commit, whatever name the arguments carry.
     */
    public String getName() {
        return PreCommitCommand.PRE_COMMIT_SPEC.getName();
    }

    final File getRepositoryDir() {
        return repositoryDir;
    }

    final String getTransactionId() {
        return transactionId;
    }

}
