package org.tmatesoft.translator.commands.install;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Keeps a copy of a directory so that a failed change to it can be undone.
 */
public class FileTransaction {

    private File directory;
    private File backupDir;

    /**
     * The directory is created when it does not exist yet.
     */
    public void begin(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    /**
     * Copies the directory's current files into backupDir.
     */
    public void backup(File directory, File backupDir) throws TranslatorException {
        this.backupDir = backupDir;
        try {
            SVNFileUtil.copy(directory, backupDir, false, true);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Puts the directory back as it was backed up; with no backup taken, it is only emptied.
     */
    public void rollback() throws TranslatorException {
        SVNFileUtil.deleteAll(directory, false);
        if (backupDir != null) {
            backup(backupDir, directory);
        }
    }
}
