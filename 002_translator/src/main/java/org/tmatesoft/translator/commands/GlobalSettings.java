package org.tmatesoft.translator.commands;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.process.Option;

/**
 * Options that every command working on a repository path accepts.
 */
public enum GlobalSettings {

    INSTANCE;

    public List<Option> getPathOptions() {
        return Collections.singletonList(OptionNames.REPOSITORY);
    }
}
