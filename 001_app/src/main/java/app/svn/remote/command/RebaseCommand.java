package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/** git rebase of HEAD onto upstream. */
public class RebaseCommand extends GitCommand<RebaseCommand> {

    RebaseCommand(String git, File location, RevisionRef upstream) {
        super(git, location, "rebase", "-q");
        operands.add(upstream.getName());
    }

    public RebaseCommand setForce(boolean force) {
        return option(force, "--force-rebase");
    }
}
