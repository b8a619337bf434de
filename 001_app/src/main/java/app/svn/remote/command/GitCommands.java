/*
 * Builds git command objects, each bound to the git executable path given at construction and to
 * the location or file passed in the call. Every method returns a new command that has not run
 * yet, so the caller sets its options through the command's fluent setters and then executes it.
 * No state is shared between commands apart from the executable path, so the same source can hand
 * out any number of them.
 */
package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/**
 * The commands as git command lines, run by the git executable at path ("git" finds it on the
 * PATH).
 */
public class GitCommands implements CommandSource {

    /**
     * The executable path, passed unchanged as the first argument of every command this source
     * creates.
     */
    private final String git;

    public GitCommands(String path) {
        git = path;
    }

    public ConfigRead config(File gitDir) {
        return new ConfigRead(git, gitDir);
    }

    public UpdateCommand update(File location) {
        return new UpdateCommand(git, location);
    }

    public CheckoutCommand checkout(File location, RevisionRef revision) {
        return new CheckoutCommand(git, location, revision);
    }

    public CommitCommand commit(File location) {
        return new CommitCommand(git, location);
    }

    public TagCommand tag(File location, String name) {
        return new TagCommand(git, location, name);
    }

    public MergeCommand merge(File location) {
        return new MergeCommand(git, location);
    }

    public RebaseCommand rebase(File location, RevisionRef upstream) {
        return new RebaseCommand(git, location, upstream);
    }

    /**
     * Uses the RebaseCommand constructor without an upstream, which fixes the arguments to rebase
     * --abort, so setForce is the only switch that can be added.
     */
    public RebaseCommand abortRebase(File location) {
        return new RebaseCommand(git, location);
    }

    public CloneCommand cloneFrom(File location) {
        return new CloneCommand(git, location);
    }

    public ResetCommand reset(File location) {
        return new ResetCommand(git, location);
    }

    public AddCommand add(File file) {
        return new AddCommand(git, file);
    }

    /**
     * Returns the same plain reset as reset: the mode (mixed, hard or merge) comes only from the
     * setters the caller applies afterwards.
     */
    public ResetCommand resetIndex(File location) {
        return new ResetCommand(git, location);
    }

    public CleanCommand clean(File location) {
        return new CleanCommand(git, location);
    }

    public StashApplyCommand stashApply(File location, RevisionRef stash) {
        return new StashApplyCommand(git, location, stash);
    }
}
