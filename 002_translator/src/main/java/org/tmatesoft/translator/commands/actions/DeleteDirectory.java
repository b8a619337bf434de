/*
 * Records a deleted directory; its only behaviour is toString, which gives 'deleted ' followed by
 * the path.
 */
package org.tmatesoft.translator.commands.actions;

import java.io.File;

/**
 * A directory that was deleted.
 */
public class DeleteDirectory {

    private final File directory;

    public DeleteDirectory(File directory) {
        this.directory = directory;
    }

    @Override
    public String toString() {
        return "deleted " + directory;
    }
}
