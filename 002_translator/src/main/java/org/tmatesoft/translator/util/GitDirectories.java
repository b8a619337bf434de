package org.tmatesoft.translator.util;

import java.io.File;

import org.tmatesoft.translator.sync.RepositoryLayout;

/**
 * Checks on directories meant to hold a Git repository.
 */
public class GitDirectories {

    /**
     * Whether the directory is a bare Git repository, or holds nothing at all.
     */
    public static boolean isBareOrEmpty(File dir) {
        final File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        return dir.equals(RepositoryLayout.findGitDir(dir)) && !new File(dir, ".git").exists();
    }
}
