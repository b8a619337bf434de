package app.rebase;

import app.svn.remote.GitConfigSource;

import java.io.File;

/**
 * A RepoCheck that works through git itself (GitClient), under its own names, and that can make a
 * repository.
 */
public interface GitSupport extends RepoCheck {

	boolean isSupported();

	boolean isConfigFlagSet(GitConfigSource repository, String section, String key);

	boolean isIgnored(File file);

	boolean isSupportedFile(File file);

	void init(File directory);

	default boolean isEnabled() {
		return isSupported();
	}

	default boolean isAllowed(GitConfigSource repository, String section, String key) {
		return isConfigFlagSet(repository, section, key);
	}

	default boolean canRead(File path) {
		return isIgnored(path);
	}

	default boolean canWrite(File path) {
		return isSupportedFile(path);
	}
}
