package org.tmatesoft.translator.util;

import java.io.File;

/**
 * The daemon refused a repository for the state it is in.
 */
public class DaemonException extends TranslatorException {

    private final File file;
    private final RepositoryState state;

    public DaemonException(File file, RepositoryState state) {
        super(state.getErrorMessage(), null);
        this.file = file;
        this.state = state;
    }

    public File getFile() {
        return file;
    }

    public RepositoryState getState() {
        return state;
    }
}
