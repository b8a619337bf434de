package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;

/**
 * Command named "shutdown"; the constructor ignores its arguments.
 */
public class ShutdownHook implements Command {

    public ShutdownHook(CommandArgs args) {
    }

    public String getName() {
        return "shutdown";
    }

}
