package org.tmatesoft.translator.commands.events;

import java.io.File;

/**
 * A directory in which a Subversion repository was created.
 */
public class FileInitializedEvent {

    private final File directory;

    public FileInitializedEvent(File directory) {
        this.directory = directory;
    }

    @Override
    public String toString() {
        return "initialized " + directory;
    }
}
