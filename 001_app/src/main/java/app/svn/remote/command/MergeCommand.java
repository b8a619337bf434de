package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/** git merge of the included revisions into HEAD. */
public class MergeCommand extends GitCommand<MergeCommand> {

    MergeCommand(String git, File location) {
        super(git, location, "merge", "-q");
    }

    /** Without a commit the merge must not fast-forward either, so HEAD stays where it is. */
    public MergeCommand setNoCommit(boolean noCommit) {
        return option(noCommit, "--no-commit", "--no-ff");
    }

    public MergeCommand include(RevisionRef revision) {
        operands.add(revision.getName());
        return this;
    }
}
