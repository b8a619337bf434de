package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.process.Option;

/**
 * Options that several commands share.
 */
public class OptionNames {

    public static final Option REPOSITORY = Option.create("repository", null, true);
}
