package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/**
 * Applies a revision to the working tree. A stash (a commit with the index as its second parent)
 * goes through git stash apply, its index too when index is set. Any other commit is read into
 * the index, and with restore into the working tree, by git read-tree -m, which fails rather than
 * overwrite local changes. git offers no force for either, so force changes nothing.
 */
public class StashApplyCommand extends GitCommand<StashApplyCommand> {

    private final String git;
    private final File location;
    private final RevisionRef stash;
    private boolean index;
    private boolean restore;

    StashApplyCommand(String git, File location, RevisionRef stash) {
        super(git, location);
        this.git = git;
        this.location = location;
        this.stash = stash;
    }

    public StashApplyCommand setIndex(boolean index) {
        this.index = index;
        return this;
    }

    public StashApplyCommand setForce(boolean force) {
        return this;
    }

    public StashApplyCommand setRestore(boolean restore) {
        this.restore = restore;
        return this;
    }

    @Override
    public StashApplyCommand execute() {
        String name = stash.getName();
        if (new GitCommand<StashApplyCommand>(git, location, "rev-parse", "-q", "--verify", name + "^2").run(0, 1) == 0) {
            option(true, "stash", "apply", "-q").option(index, "--index");
        } else {
            option(true, "read-tree", "-m").option(restore, "-u");
        }
        operands.add(name);
        return super.execute();
    }
}
