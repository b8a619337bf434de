package gitsvn.core.engine.api.repo;

import java.io.File;

/**
 * Permissions of a repository's files.
 */
public class RepositoryFiles {

    /**
     * Lets the owner read and write every file under dir, and enter every directory.
     */
    public static void fixPermissions(File dir) {
        dir.setReadable(true);
        dir.setWritable(true);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        dir.setExecutable(true);
        for (File child : children) {
            fixPermissions(child);
        }
    }
}
