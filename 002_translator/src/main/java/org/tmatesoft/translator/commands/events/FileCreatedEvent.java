/*
 * Records a created file or directory so the creation can be undone. undo deletes the whole tree
 * at that path, including anything placed inside it later.
 */
package org.tmatesoft.translator.commands.events;

import java.io.File;

import org.tmatesoft.translator.util.FileUtil;

/**
 * A file or directory that was created.
 */
public class FileCreatedEvent {

    private final File file;

    public FileCreatedEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void undo() {
        FileUtil.deleteTree(file);
    }

    @Override
    public String toString() {
        return "created " + file;
    }
}
