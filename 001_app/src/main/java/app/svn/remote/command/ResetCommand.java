package app.svn.remote.command;

import java.io.File;

/** git reset of HEAD: hard, merge or mixed (the index only). */
public class ResetCommand extends GitCommand<ResetCommand> {

    ResetCommand(String git, File location) {
        super(git, location, "reset");
    }

    public ResetCommand setHard(boolean hard) {
        return option(hard, "--hard");
    }

    public ResetCommand setMerge(boolean merge) {
        return option(merge, "--merge");
    }

    public ResetCommand setMixed(boolean mixed) {
        return option(mixed, "--mixed");
    }

    /** Whether git lists the changes that stay unstaged. */
    public ResetCommand setUnstaged(boolean unstaged) {
        return option(!unstaged, "-q");
    }
}
