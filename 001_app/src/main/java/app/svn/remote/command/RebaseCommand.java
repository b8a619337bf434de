package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/** git rebase of HEAD onto upstream, or the abort of the rebase in progress. */
public class RebaseCommand extends GitCommand<RebaseCommand> {

    RebaseCommand(String git, File location) {
        super(git, location, "rebase", "--abort");
    }

    RebaseCommand(String git, File location, RevisionRef upstream) {
        super(git, location, "rebase", "-q");
        operands.add(upstream.getName());
    }

    public RebaseCommand setForce(boolean force) {
        return option(force, "--force-rebase");
    }
}
