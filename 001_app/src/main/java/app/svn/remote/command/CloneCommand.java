package app.svn.remote.command;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * git clone into location. Given refspecs (null for none), the clone fetches by them (besides the
 * branches a clone takes anyway) instead of following tags. Where location holds a repository
 * already, the objects of the source's refs are fetched into it instead, and its own refs stay.
 */
public class CloneCommand extends GitCommand<CloneCommand> {

    private final String git;
    private final File location;
    private String source;

    CloneCommand(String git, File location) {
        super(git, location.getAbsoluteFile().getParentFile(), "clone", "-q");
        this.git = git;
        this.location = location;
    }

    public CloneCommand setSource(String source) {
        this.source = source;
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
        if (new File(location, "HEAD").exists() || new File(location, ".git").exists()) {
            GitCommand<?> refs = new GitCommand<CloneCommand>(git, new File(source), "for-each-ref", "--format=%(objectname)");
            refs.execute();
            if (!refs.output().isEmpty()) {
                GitCommand<?> fetch = new GitCommand<CloneCommand>(git, location, "fetch", "-q", "--no-tags",
                        "--no-write-fetch-head", source);
                fetch.operands.addAll(Arrays.asList(refs.output().split("\\s+")));
                fetch.execute();
            }
            return this;
        }
        operands.add(location.getAbsolutePath());
        return super.execute();
    }
}
