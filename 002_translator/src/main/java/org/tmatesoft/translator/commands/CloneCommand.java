/*
 * Parses the options of a clone-style configure run. It extends ConfigureOptions with a --clone
 * option that takes a value and a --rebuild flag, and exposes both. Validation runs the inherited
 * checks first and then rejects any command line that sets both options.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.Arrays;

import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

public class CloneCommand extends ConfigureOptions {

    public static final Option cloneOption = Option.create("clone", null, true, false);
    public static final Option rebuildOption = Option.create("rebuild", null, false);

    public CloneCommand(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String arg, boolean argAllowed) {
        return createOption(arg, argAllowed, Arrays.asList(cloneOption, rebuildOption));
    }

    public File getCloneFile() {
        final String name = getValue(cloneOption);
        // Returns null when --clone is absent. A relative value is resolved against the process
        // working directory, so a value of "repo" yields an absolute path ending in "repo".
        return name == null ? null : new File(name).getAbsoluteFile();
    }

    public boolean isRebuild() {
        return hasOption(rebuildOption);
    }

    public boolean isClone() {
        return hasOption(cloneOption);
    }

    @Override
    protected void validate() throws UsageException {
        super.validate();

        // Runs after the inherited validation, so base usage errors are reported before this
        // conflict check.
        if (isRebuild() && isClone()) {
            throw UsageException.create(
                    "Options --%s and --%s cannot be specified simultaneously",
                    cloneOption.getName(), rebuildOption.getName());
        }
    }
}
