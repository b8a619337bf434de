/*
 * Parses register's arguments against the options of RegisterCommand.registerCommand and checks
 * them in validate, so the getters read them without further checks.
 */
package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Arguments of register: the Subversion repository path, the key file (--key) and the committers
 * limit (--committers) to register the key with, where the key offers several.
 */
public class RegisterOptions extends ArgumentParser {

    static final Option KEY_OPTION = Option.create("key", null, true);
    static final Option COMMITTERS_OPTION = Option.create("committers", null, true);

    public RegisterOptions(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean longForm) {
        return createOption(name, longForm, RegisterCommand.registerCommand.getOptions());
    }

    @Override
    protected void validate() throws UsageException {
        // Exactly one path is required; none and two or more are each a usage error, which is what
        // lets getRepositoryFile read index 0.
        if (getArguments().isEmpty()) {
            throw UsageException.create("Subversion repository path is not specified.");
        } else if (getArguments().size() != 1) {
            throw UsageException.create("More than one path specified.");
        }
        final String committers = getValue(COMMITTERS_OPTION);
        // Only a run of digits passes, so '12' is accepted while '-1', '+5' or '1a' are rejected
        // here.
        if (committers != null && !committers.matches("[0-9]+")) {
            throw UsageException.create("Invalid committers limit specified: %s", committers);
        }
    }

    public File getRepositoryFile() {
        return new File(getArguments().get(0));
    }

    /**
     * Null when no key file is given.
     */
    public File getKeyFile() {
        final String key = getValue(KEY_OPTION);
        return key == null ? null : new File(key);
    }

    /**
     * 0 when none is given.
     */
    public int getCommittersLimit() {
        final String committers = getValue(COMMITTERS_OPTION);
        // The value is already known to be digits, so it is parsed directly; for example,
        // --committers 25 gives 25.
        return committers == null ? 0 : Integer.parseInt(committers);
    }
}
