package app.svn.remote.command;

import java.io.File;

/** git tag: a tag of that name on HEAD. */
public class TagCommand extends GitCommand<TagCommand> {

    TagCommand(String git, File location, String name) {
        super(git, location, "tag");
        operands.add(name);
    }
}
