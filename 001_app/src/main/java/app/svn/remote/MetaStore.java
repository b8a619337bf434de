package app.svn.remote;

import app.rebase.Change;
import app.rebase.RemoteUrl;
import app.rebase.ScmType;
import app.rebase.SvnOptions;

import java.io.File;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * The engine's own config file, .git/svn/.metadata: the svn-remotes of the non-compatible mode, the hidden remotes,
 * each remote's settings (uuid, root, last fetched revision) and the translation options.
 */
public class MetaStore extends ConfigReader {

  private static final String OPTIONS = "options";

  private final FileBasedConfig config;

  public MetaStore(File directory, GitConfigSource repository) {
    this.config = new FileBasedConfig(new File(directory, ".metadata"), FS.DETECTED);
  }

  @Override
  protected Config getConfig() {
    return config;
  }

  @SneakyThrows
  public void load() {
    config.load();
  }

  @Override
  @SneakyThrows
  public void save() {
    IoUtil.mkdirs(config.getFile().getParentFile());
    config.save();
  }

  /** Whether a remote of that name is stored here. */
  public boolean contains(ScmType remote) {
    for (String section : config.getSections()) {
      if (config.getSubsections(section).contains(remote.toString())) {
        return true;
      }
    }
    return false;
  }

  public SvnOptions getOptions() {
    return new SvnOptions(config.getBoolean(OPTIONS, "ignore", true), config.getBoolean(OPTIONS, "text", true),
        config.getBoolean(OPTIONS, "externals", true), config.getBoolean(OPTIONS, "preserveEol", false));
  }

  /** Whether commits send svn:eol-style for text files. */
  public boolean isEolEnabled() {
    return config.getBoolean(OPTIONS, "eol", false);
  }

  /** Whether commits send svn:keywords for the keywords a text file holds. */
  public boolean isKeywordsEnabled() {
    return config.getBoolean(OPTIONS, "keywords", false);
  }

  /** Whether symbolic links are sent as svn:special files. */
  public boolean isSpecialFilesEnabled() {
    return config.getBoolean(OPTIONS, "special", true);
  }

  public SvnOptions getSettings() {
    return getOptions();
  }

  public String getUuid() {
    return config.getString("misc", null, "uuid");
  }

  public int getStartRevision() {
    return config.getInt("misc", null, "startRevision", -1);
  }

  public void setStartRevision(long revision) {
    config.setLong("misc", null, "startRevision", revision);
  }

  public int getEndRevision() {
    return config.getInt("misc", null, "endRevision", -1);
  }

  /** The branch a detached fetch of the remote follows, or null. */
  public Change findDetachedBranch(ScmType remote) {
    return Change.parse(config.getString("detached", remote.toString(), "branch"));
  }

  public RemoteUrl getRootUrl() {
    String url = config.getString("misc", null, "rootUrl");
    return url == null ? null : RemoteUrl.of(url);
  }
}
