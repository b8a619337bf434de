package org.tmatesoft.translator.config;

import java.io.File;

/**
 * Where a repository's translation config goes: its options file or its own repository file,
 * and the format it is written in.
 */
public class RepositoryConfigWriter {

    private final RepositoryConfig config;
    private File optionsFile;
    private File repoFile;
    private int format;

    public RepositoryConfigWriter(RepositoryConfig config) {
        this.config = config;
    }

    public void setOptionsFile(File optionsFile) {
        this.optionsFile = optionsFile;
    }

    public void setRepoFile(File repoFile) {
        this.repoFile = repoFile;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
