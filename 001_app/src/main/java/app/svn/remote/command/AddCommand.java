package app.svn.remote.command;

import java.io.File;

/** git add of one file, run in its directory. */
public class AddCommand extends GitCommand<AddCommand> {

    AddCommand(String git, File file) {
        super(git, file.getAbsoluteFile().getParentFile(), "add");
        operands.add(file.getName());
    }
}
