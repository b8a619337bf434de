package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.FetchState;
import app.rebase.GitRef;
import app.rebase.RemoteUrl;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.rebase.SvnRevisionInfo;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * The engine's own config file, .git/svn/.metadata: the svn-remotes of the non-compatible mode, the hidden remotes,
 * each remote's settings (uuid, root, last fetched revision) and the translation options.
 */
public class MetaStore extends ConfigReader {

  private static final String OPTIONS = "options";
  private static final String DETACHED = "detached";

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

  /** The remote a detached fetch is under way for, or null. */
  public ScmType getTarget() {
    String target = config.getString(DETACHED, null, "target");
    return target == null ? null : new ScmType(target);
  }

  /** The branch a detached fetch of the remote follows, or null. */
  public Change getSourceNode(ScmType remote) {
    return Change.parse(config.getString(DETACHED, remote.toString(), "branch"));
  }

  public long getPegRevision() {
    return config.getLong(DETACHED, null, "peg", -1);
  }

  public void saveDetached(ScmType remote, Change branch, long pegRevision) {
    config.setString(DETACHED, null, "target", remote.toString());
    config.setString(DETACHED, remote.toString(), "branch", branch.toString());
    config.setLong(DETACHED, null, "peg", pegRevision);
  }

  public FetchState getState() {
    String state = config.getString(DETACHED, null, "state");
    return state == null ? FetchState.NOT_STARTED : FetchState.valueOf(state);
  }

  public void setState(FetchState state) {
    config.setString(DETACHED, null, "state", state.name());
  }

  /** The commit the detached checkout made. */
  public BlobId getHeadCommit() {
    String head = config.getString(DETACHED, null, "head");
    return head == null ? null : BlobId.of(ObjectId.fromString(head));
  }

  public void setHeadCommit(BlobId commit) {
    config.setString(DETACHED, null, "head", commit.toString());
  }

  /** Keeps the fetch options that a resumed detached fetch needs. */
  public void attach(SvnRevisionInfo options) {
    config.setLong(DETACHED, null, "startRevision", options.getStartRevision());
    if (options.getRef() != null) {
      config.setString(DETACHED, null, "ref", options.getRef().getName());
    }
  }

  public void restore(SvnRevisionInfo options) {
    options.setStartRevision(config.getLong(DETACHED, null, "startRevision", -1));
    String ref = config.getString(DETACHED, null, "ref");
    options.setRef(ref == null ? null : GitRef.of(ref));
  }

  /** Ends the detached fetch: its state goes. */
  public void clear() {
    for (String subsection : config.getSubsections(DETACHED)) {
      config.unsetSection(DETACHED, subsection);
    }
    config.unsetSection(DETACHED, null);
  }

  /** The settings of a remote (uuid, root, last fetched revision), to hand to another repository. */
  public Map<String, String> getRemoteState(ScmType remote) {
    Map<String, String> state = new TreeMap<String, String>();
    for (String key : config.getNames(RemoteConfigs.SETTINGS, remote.toString())) {
      state.put(key, config.getString(RemoteConfigs.SETTINGS, remote.toString(), key));
    }
    return state;
  }

  public void setRemoteState(ScmType remote, Map<String, String> state) {
    config.unsetSection(RemoteConfigs.SETTINGS, remote.toString());
    for (Map.Entry<String, String> entry : state.entrySet()) {
      config.setString(RemoteConfigs.SETTINGS, remote.toString(), entry.getKey(), entry.getValue());
    }
  }

  public RemoteUrl getRootUrl() {
    String url = config.getString("misc", null, "rootUrl");
    return url == null ? null : RemoteUrl.of(url);
  }
}
