package org.tmatesoft.translator.util;

import java.io.File;

/**
 * The state of a repository after a failure: the error, which sides are still writable, and the
 * log that tells more.
 */
public class RepositoryState {

    private final String errorMessage;
    private final boolean gitWritable;
    private final boolean svnWritable;
    private final boolean warning;
    private final File errorLogFile;

    public RepositoryState(String errorMessage, boolean gitWritable, boolean svnWritable, boolean warning, File errorLogFile) {
        this.errorMessage = errorMessage;
        this.gitWritable = gitWritable;
        this.svnWritable = svnWritable;
        this.warning = warning;
        this.errorLogFile = errorLogFile;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isGitWritable() {
        return gitWritable;
    }

    public boolean isSvnWritable() {
        return svnWritable;
    }

    public boolean isWarning() {
        return warning;
    }

    public File getErrorLogFile() {
        return errorLogFile;
    }
}
