package org.tmatesoft.translator.util;

import java.io.File;

/**
 * A hook that stops because the repository's state doesn't let it run.
 */
public class HookException extends TranslatorException {

    private final File file;
    private final RepositoryState state;

    public HookException(File file, RepositoryState state) {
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
