/*
 * Abstracts repository permission and file-system checks; by default file-mode support follows the
 * FS execute flag, and symlinks are reported as unsupported.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;

import java.io.File;

import org.eclipse.jgit.util.FS;

public interface RepoCheck
{
	RepoCheck DEFAULT = new DefaultCheck();

	boolean isEnabled();

	boolean isAllowed(GitConfigSource repository, String remote, String entry);

	FS getFileSystem();

	boolean canRead(File path);

	boolean canWrite(File path);

	default boolean supportsFileMode(File gitDir) {
		return getFileSystem().supportsExecute();
	}

	default boolean supportsSymlinks(File gitDir) {
		return false;
	}
}
