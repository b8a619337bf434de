package app.svn.remote.command;

import app.rebase.GitRef;
import app.svn.remote.RevisionRef;

import java.io.File;

/**
 * Makes the repository when create is set and there is none (git init), then, given a new ref,
 * moves the working tree and index from the origin (HEAD when it is only switched on) to it by a
 * two-way merge that fails rather than lose local changes, and points HEAD there: at the start
 * branch when one is given, detached when the start is a commit, or through the branch HEAD is on.
 */
public class UpdateCommand extends GitCommand<UpdateCommand> {

    private final String git;
    private final File location;
    private boolean bare;
    private boolean create = true;
    private RevisionRef newRef;
    private RevisionRef start;
    private RevisionRef origin;

    UpdateCommand(String git, File location) {
        super(git, location, "init", "-q");
        this.git = git;
        this.location = location;
    }

    public UpdateCommand setBare(boolean bare) {
        this.bare = bare;
        return option(bare, "--bare");
    }

    public UpdateCommand setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public UpdateCommand setNewRef(RevisionRef newRef) {
        this.newRef = newRef;
        return this;
    }

    public UpdateCommand setStart(RevisionRef start) {
        this.start = start;
        return this;
    }

    public UpdateCommand setOrigin(boolean on) {
        origin = on ? RevisionRef.DEFAULT : null;
        return this;
    }

    public UpdateCommand setOrigin(RevisionRef origin) {
        this.origin = origin;
        return this;
    }

    @Override
    public UpdateCommand execute() {
        if (create && !new File(location, bare ? "HEAD" : ".git").exists()) {
            location.mkdirs();
            super.execute();
        }
        if (newRef == null || bare) {
            return this;
        }
        String target = newRef.getName();
        if (origin != null) {
            new GitCommand<UpdateCommand>(git, location, "read-tree", "-m", "-u", origin.getName(), target).execute();
        } else {
            new GitCommand<UpdateCommand>(git, location, "read-tree", "--reset", "-u", target).execute();
        }
        if (start == null) {
            new GitCommand<UpdateCommand>(git, location, "update-ref", GitRef.HEAD.getName(), target).execute();
        } else if (start.isCommit()) {
            new GitCommand<UpdateCommand>(git, location, "update-ref", "--no-deref", GitRef.HEAD.getName(), target).execute();
        } else {
            new GitCommand<UpdateCommand>(git, location, "update-ref", start.getName(), target).execute();
            new GitCommand<UpdateCommand>(git, location, "symbolic-ref", GitRef.HEAD.getName(), start.getName()).execute();
        }
        return this;
    }
}
