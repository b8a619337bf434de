/*
 * Parses pre-receive hook arguments into a repository directory and a transaction file path. It
 * keeps the command name that the arguments carry.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveHook implements Command {

    private final String name;
    private final File repositoryDir;
    private final File transactionFile;

    public PreReceiveHook(CommandArgs args)
        throws TranslatorException
    {
        this.name = args.getName();
        List arguments = args.getArguments();
        // Only a list of exactly two arguments is accepted; any other count fails with a
        // TranslatorException listing them.
        if (arguments.size() != 2) {
            throw TranslatorException.create("Invalid arguments for pre-commit hook %s.", arguments);
        }

        this.repositoryDir = new File((String) arguments.get(0));
        // Both paths are wrapped as File objects without checking that they exist.
        this.transactionFile = new File((String) arguments.get(1));
    }

    public String getName() {
        return name;
    }

    protected File getRepositoryDir() {
        return repositoryDir;
    }

    protected File getTransactionFile() {
        return transactionFile;
    }

}
