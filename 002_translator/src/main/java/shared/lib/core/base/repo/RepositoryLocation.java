/*
 * Checks that a directory exists, then turns it into a file URL. open is the only way to build
 * one, so every instance held a directory's URL when it was made.
 */
package shared.lib.core.base.repo;

import java.io.File;

import lib.shaded.core.common.errors.RepositoryAccessException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * A local Subversion repository, reached through its file:// URL.
 */
public class RepositoryLocation {

    private final SVNURL url;

    private RepositoryLocation(SVNURL url) {
        this.url = url;
    }

    public static RepositoryLocation open(File repositoryDir) throws RepositoryAccessException {
        // Only existence as a directory is checked here, not that it holds a repository.
        if (!repositoryDir.isDirectory()) {
            throw new RepositoryAccessException(String.format("'%s' is not a directory.", repositoryDir));
        }
        return new RepositoryLocation(SVNURL.fromFile(repositoryDir));
    }

    public SVNURL getUrl() {
        return url;
    }
}
