package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/**
 * git stash apply of a stash commit. With index the stashed index is restored too. git's apply has
 * no switch for force or restore: it always restores the stash's untracked files and refuses to
 * overwrite local changes, so those two settings change nothing.
 */
public class StashApplyCommand extends GitCommand<StashApplyCommand> {

    StashApplyCommand(String git, File location, RevisionRef stash) {
        super(git, location, "stash", "apply", "-q");
        operands.add(stash.getName());
    }

    public StashApplyCommand setIndex(boolean index) {
        return option(index, "--index");
    }

    public StashApplyCommand setForce(boolean force) {
        return this;
    }

    public StashApplyCommand setRestore(boolean restore) {
        return this;
    }
}
