/*
 * Command whose name is always test; its constructor ignores the arguments given.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandArgs;

public class TestHook implements Command {

    public TestHook(CommandArgs args) {
    }

    public String getName() {
        return "test";
    }

}
