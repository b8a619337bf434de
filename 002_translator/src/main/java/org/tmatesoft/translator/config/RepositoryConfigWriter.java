package org.tmatesoft.translator.config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.translator.util.FileUtil;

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

    /**
     * Writes the config's text to the repository file when one is set, else to the options file;
     * with neither, nothing is written.
     */
    public void write() {
        final File target = repoFile != null ? repoFile : optionsFile;
        if (target != null) {
            FileUtil.writeBytes(target, config.toText().getBytes(StandardCharsets.UTF_8));
        }
    }
}
