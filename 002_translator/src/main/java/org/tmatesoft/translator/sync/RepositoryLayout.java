/*
 * Locates a Git directory on disk and derives fixed paths inside it. findGitDir accepts either the
 * Git directory itself or a working tree containing .git. open builds a layout on whichever
 * directory it finds, falling back to the given one. The hook, svn and logs paths are plain File
 * objects under that directory and are not checked for existence.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

public class RepositoryLayout {

    private static final String svnDirName = "svn";
    private static final String logsDirName = "logs";
    private static final String hooksDirName = "hooks";

    private static final String preReceiveName = "pre-receive";
    private static final String postReceiveName = "post-receive";

    private final File directory;

    public static RepositoryLayout forDirectory(File directory) {
        return new RepositoryLayout(directory);
    }

    public static RepositoryLayout open(File repositoryDir) {
        final File gitDir = findGitDir(repositoryDir);
        return forDirectory(gitDir == null ? repositoryDir : gitDir);
    }

    /**
     * Returns null rather than throwing when neither candidate has an existing object database;
     * every repository opened here is closed before returning.
     */
    public static File findGitDir(File directory) {
        final RepositoryBuilder repositoryBuilder =
                new RepositoryBuilder().setGitDir(directory);

        Repository repository = null;
        try {
            repositoryBuilder.setup();
            repository = repositoryBuilder.build();
            if (repository == null || repository.getObjectDatabase() == null || !repository.getObjectDatabase().exists()) {
                throw new RepositoryNotFoundException(directory);
            }
            // Returns the directory JGit resolved, while the fallback below returns its
            // constructed .git path as is.
            return repository.getDirectory();
        } catch (RepositoryNotFoundException e) {
            // not a Git directory itself: try its .git subdirectory
            if (repository != null) {
                repository.close();
            }
            // For /work/project the second attempt is /work/project/.git.
            final File gitDirDir = new File(directory, Constants.DOT_GIT);

            final RepositoryBuilder builder = new RepositoryBuilder().setGitDir(gitDirDir);
            builder.setGitDir(gitDirDir);
            try {
                builder.setup();
                repository = builder.build();
            } catch (IllegalArgumentException ex) {
                return null;
            } catch (IOException ex) {
                return null;
            }

            if (repository == null) {
                return null;
            }
            if (repository.getObjectDatabase() == null) {
                return null;
            }
            if (!repository.getObjectDatabase().exists()) {
                return null;
            }
            return gitDirDir;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (repository != null) {
                repository.close();
            }
        }
    }

    public RepositoryLayout(File directory) {
        super();
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Hooks resolve to the hooks directory, so the receive hooks sit at hooks/pre-receive and
     * hooks/post-receive under the layout directory.
     */
    public File getHooksDir() {
        return new File(getDirectory(), hooksDirName);
    }

    public File getPostReceiveHook() {
        return hookFile(postReceiveName);
    }

    private File hookFile(String name) {
        return new File(getHooksDir(), name);
    }

    public File getPreReceiveHook() {
        return hookFile(preReceiveName);
    }

    public File getSvnDir() {
        return new File(getDirectory(), svnDirName);
    }

    /**
     * Logs sit inside the svn directory, giving svn/logs under the layout directory.
     */
    public File getLogsDir() {
        return new File(getSvnDir(), logsDirName);
    }
}
