package org.tmatesoft.translator.commands;

import java.util.Collections;

import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Options of uninstall: the Subversion repository path, and --purge to remove the translation's
 * refs and settings too.
 */
public class UninstallOptions extends ConfigureOptions {

    public static final Option UNINSTALL_OPTION = Option.create("purge", null, false);

    public UninstallOptions(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean longForm) {
        return createOption(name, longForm, Collections.singletonList(UNINSTALL_OPTION));
    }

    public boolean isRemoveConfig() {
        return hasOption(UNINSTALL_OPTION);
    }

    /**
     * Uninstall has no option that only reports the state.
     */
    public boolean isStatusOnly() {
        return false;
    }
}
