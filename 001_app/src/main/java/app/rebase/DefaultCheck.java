package app.rebase;

import app.svn.remote.GitConfigSource;

import java.io.File;

import org.eclipse.jgit.util.FS;

/**
 * The plain checks: the detected file system, a config flag read from the repository's own config.
 */
class DefaultCheck implements RepoCheck {

  public boolean isEnabled() {
    return true;
  }

  public boolean isAllowed(GitConfigSource repository, String section, String key) {
    try {
      return repository.getRepository().getConfig().getBoolean(section, key, false);
    } catch (IllegalArgumentException e) {
      // A value that is no boolean, such as core.autocrlf's "input", does not set the flag.
      return false;
    }
  }

  public FS getFileSystem() {
    return FS.DETECTED;
  }

  public boolean canRead(File path) {
    return path.canRead();
  }

  public boolean canWrite(File path) {
    return path.canWrite();
  }
}
