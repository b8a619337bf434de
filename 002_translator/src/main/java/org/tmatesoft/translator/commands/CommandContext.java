package org.tmatesoft.translator.commands;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.sync.Releasable;
import org.tmatesoft.translator.sync.RepositoryLayout;
import org.tmatesoft.translator.util.ReleaseException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The environment of the commands that a user runs.
 */
public class CommandContext extends DefaultProcessEnvironment implements Releasable {

    /**
     * Opens the Git repository at or inside the directory, or returns null when there is none.
     */
    public RepositoryHandle openRepository(File directory) throws TranslatorException {
        final File gitDir = RepositoryLayout.findGitDir(directory);
        if (gitDir == null) {
            return null;
        }
        try {
            final Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).build();
            return repository::close;
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to open repository at '%s'", directory);
        }
    }

    /**
     * Lets the work go on unless the program is being stopped.
     */
    public void release() throws ReleaseException {
        if (getCancelHook() != null && getCancelHook().isAlive()) {
            throw new ReleaseException("Operation cancelled.");
        }
    }
}
