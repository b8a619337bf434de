package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;

/**
 * A command that takes no arguments, named as it was sent ("shutdown" or "test").
 */
public class ShutdownHook implements Command {

    private final String name;

    public ShutdownHook(CommandArgs args) {
        this.name = args.getName();
    }

    public String getName() {
        return name;
    }

}
