package gitsvn.core.engine.api.repo;

import app.rebase.RemoteUrl;

import java.io.File;

/**
 * The URL that a mirror's svn remote fetches from.
 */
public class RootMappings {

    /**
     * svnRoot is the Subversion repository's directory, relative to gitRoot or absolute; rootPath
     * is the translated directory inside it, null for the whole repository.
     */
    public static RemoteUrl createUrl(File gitRoot, String svnRoot, String rootPath) {
        File directory = new File(svnRoot).isAbsolute() ? new File(svnRoot) : new File(gitRoot, svnRoot);
        RemoteUrl url = RemoteUrl.fromFile(directory.toPath().normalize().toFile());
        return rootPath == null ? url : url.appendPath(rootPath);
    }
}
