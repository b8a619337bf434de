package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/**
 * Makes the git commands that GitClient runs, each for the repository at a location. Nothing runs
 * before execute().
 */
public interface CommandSource {

    ConfigRead config(File gitDir);

    UpdateCommand update(File location);

    CheckoutCommand checkout(File location, RevisionRef revision);

    CommitCommand commit(File location);

    TagCommand tag(File location, String name);

    MergeCommand merge(File location);

    RebaseCommand rebase(File location, RevisionRef upstream);

    RebaseCommand abortRebase(File location);

    CloneCommand cloneFrom(File location);

    ResetCommand reset(File location);

    AddCommand add(File file);

    ResetCommand resetIndex(File location);

    CleanCommand clean(File location);

    StashApplyCommand stashApply(File location, RevisionRef stash);
}
