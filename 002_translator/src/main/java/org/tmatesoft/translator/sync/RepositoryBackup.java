package org.tmatesoft.translator.sync;

import java.io.File;

/**
 * A Git repository moved aside before a rebuild: where it was, and where it is now.
 */
public class RepositoryBackup {

    private final File target;
    private final File backup;

    public RepositoryBackup(File target, File backup) {
        this.target = target;
        this.backup = backup;
    }

    public File getTarget() {
        return target;
    }

    public File getBackup() {
        return backup;
    }
}
