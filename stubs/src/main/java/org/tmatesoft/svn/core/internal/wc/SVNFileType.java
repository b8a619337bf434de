/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.nio.file.Files;

public enum SVNFileType {
    NONE, FILE, SYMLINK, DIRECTORY;

    public static SVNFileType getType(File file) {
        if (file == null) {
            return NONE;
        }
        if (Files.isSymbolicLink(file.toPath())) {
            return SYMLINK;
        }
        return file.isDirectory() ? DIRECTORY : file.isFile() ? FILE : NONE;
    }
}
