/*
 * Builds a quiet git commit with an optional message and -a.
 */
package app.svn.remote.command;

import java.io.File;

/** git commit. */
public class CommitCommand extends GitCommand<CommitCommand> {

    CommitCommand(String git, File location) {
        super(git, location, "commit", "-q");
    }

    public CommitCommand setMessage(String message) {
        // The message goes as one argument; each call adds another -m.
        return option(true, "-m", message);
    }

    public CommitCommand setAll(boolean all) {
        return option(all, "-a");
    }
}
