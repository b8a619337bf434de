/*
 * Builds a quiet git clean; -d and -f are added only when their setters get true.
 */
package app.svn.remote.command;

import java.io.File;

/** git clean of the untracked files. */
public class CleanCommand extends GitCommand<CleanCommand> {

    CleanCommand(String git, File location) {
        super(git, location, "clean", "-q");
    }

    public CleanCommand setDirectories(boolean directories) {
        return option(directories, "-d");
    }

    /**
     * Without -f git refuses to clean unless clean.requireForce is false.
     */
    public CleanCommand setForce(boolean force) {
        return option(force, "-f");
    }
}
