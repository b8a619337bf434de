/*
 * Builds a quiet git checkout of one revision, with optional forcing.
 */
package app.svn.remote.command;

import app.svn.remote.RevisionRef;

import java.io.File;

/** git checkout of a commit (detached) or a branch. */
public class CheckoutCommand extends GitCommand<CheckoutCommand> {

    CheckoutCommand(String git, File location, RevisionRef revision) {
        super(git, location, "checkout", "-q");
        // A ref goes by its short name so git switches to the branch; any other revision goes by
        // name, detaching HEAD.
        operands.add(revision.isRef() ? revision.getRef().getShortRef().getName() : revision.getName());
    }

    public CheckoutCommand setForce(boolean force) {
        return option(force, "-f");
    }
}
