package app.svn.remote.command;

import java.io.File;
import java.util.Collection;

/**
 * git clone into location. Given refspecs (null for none), the clone fetches by them (besides the
 * branches a clone takes anyway) instead of following tags.
 */
public class CloneCommand extends GitCommand<CloneCommand> {

    private final File location;

    CloneCommand(String git, File location) {
        super(git, location.getAbsoluteFile().getParentFile(), "clone", "-q");
        this.location = location;
    }

    public CloneCommand setSource(String source) {
        operands.add(source);
        return this;
    }

    public CloneCommand setRemotes(Collection<String> refspecs) {
        if (refspecs != null) {
            option(!refspecs.isEmpty(), "--no-tags");
            for (String refspec : refspecs) {
                option(true, "--config", "remote.origin.fetch=" + refspec);
            }
        }
        return this;
    }

    public CloneCommand setBare(boolean bare) {
        return option(bare, "--bare");
    }

    @Override
    public CloneCommand execute() {
        operands.add(location.getAbsolutePath());
        return super.execute();
    }
}
