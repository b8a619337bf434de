package org.tmatesoft.translator.util;

import java.io.File;

/**
 * The daemon refused a repository for its state; mode is that state.
 */
public class DaemonException extends TranslatorException {

    private final File file;
    private final RepositoryState mode;

    public DaemonException(File file, RepositoryState mode) {
        super(mode.getErrorMessage(), null);
        this.file = file;
        this.mode = mode;
    }

    public File getFile() {
        return file;
    }

    public RepositoryState getMode() {
        return mode;
    }
}
