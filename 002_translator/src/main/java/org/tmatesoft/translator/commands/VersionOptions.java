/*
 * Parses the unnamed command's arguments against VersionCommand.versionCommand's option list and
 * allows at most one path; giving none is fine.
 */
package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.process.ArgumentParser;
import org.tmatesoft.translator.process.CommandArgs;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UsageException;

/**
 * Options of the unnamed command: --version, and at most one repository path.
 */
public class VersionOptions extends ArgumentParser {

    public VersionOptions(CommandArgs args) throws TranslatorException {
        super(args);
    }

    @Override
    protected Option createOption(String name, boolean longForm) {
        return createOption(name, longForm, VersionCommand.versionCommand.getOptionList());
    }

    @Override
    protected void validate() throws UsageException {
        if (getArguments().size() > 1) {
            throw UsageException.create("More than one path specified.");
        }
    }

    public boolean isAbout() {
        // --version describes the program itself only when no path is given; with a path this
        // returns false even though --version is present.
        return hasOption(VersionCommand.versionOption) && !isRepositoryRequested();
    }

    public boolean isRepositoryRequested() {
        return !getArguments().isEmpty();
    }

    public File getRepositoryPath() {
        // Throws IndexOutOfBoundsException unless isRepositoryRequested is true.
        return new File(getArguments().get(0));
    }
}
