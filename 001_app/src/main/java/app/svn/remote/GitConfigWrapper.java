/*
 * Exposes the repository's StoredConfig through ConfigReader. The reload method rereads it from
 * disk and save writes it back, with any IOException escaping unchecked through SneakyThrows.
 */
package app.svn.remote;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * The repository's own .git/config, where svn-remote sections live in git-svn compatible mode.
 */
public class GitConfigWrapper extends ConfigReader {

  private final StoredConfig config;

  public GitConfigWrapper(StoredConfig config) {
    this.config = config;
  }

  @Override
  protected Config getConfig() {
    return config;
  }

  @SneakyThrows
  public void reload() {
    config.load();
  }

  @Override
  @SneakyThrows
  public void save() {
    config.save();
  }

  /**
   * Null when svn.pathnameencoding is not set.
   */
  public String getPathnameEncoding() {
    return config.getString("svn", null, "pathnameencoding");
  }
}
