/*
 * Records a rename from oldFile to newFile and can undo it.
 */
package org.tmatesoft.translator.commands.events;

import java.io.File;

/**
 * A file that was renamed from oldFile to newFile.
 */
public class FileRenamedEvent {

    private final File newFile;
    private final File oldFile;

    public FileRenamedEvent(File newFile, File oldFile) {
        this.newFile = newFile;
        this.oldFile = oldFile;
    }

    public void undo() {
        // It renames back only while the new file still exists and the old name is free, so undo
        // never replaces a file that has since appeared at the old path.
        if (newFile.exists() && !oldFile.exists()) {
            newFile.renameTo(oldFile);
        }
    }

    @Override
    public String toString() {
        return "renamed " + oldFile + " to " + newFile;
    }
}
