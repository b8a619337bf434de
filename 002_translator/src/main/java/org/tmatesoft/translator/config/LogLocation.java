package org.tmatesoft.translator.config;

import java.io.File;

/**
 * Where a repository's logs are written.
 */
public class LogLocation {

    private final File directory;

    public LogLocation(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }
}
