/*
 * Reads and writes one svn-remote's bookkeeping values as strings in the metadata store, under
 * section RemoteConfigs.SETTINGS and a subsection named by remote.toString(). Numbers are stored
 * as decimal text and parsed back on read; load and save hand straight to the store.
 */
package app.svn.remote;

import app.rebase.RemoteUrl;
import app.rebase.ScmType;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;

/**
 * The settings of one svn-remote that the engine keeps beside its definition (section svn-remote-settings of the
 * metadata): the repository UUID and root, the last fetched and the minimum revision.
 */
public class RemoteConfigEditor {

  private final MetaStore store;
  private final String name;

  public RemoteConfigEditor(GitConfigSource repository, ScmType remote) {
    this.store = repository.getMetaStore();
    // Only the remote's string form is kept, so two remotes with the same toString share one
    // subsection.
    this.name = remote.toString();
  }

  public void load() throws IOException, ConfigInvalidException {
    store.load();
  }

  public void save() {
    store.save();
  }

  private String get(String key) {
    return store.getValue(RemoteConfigs.SETTINGS, name, key);
  }

  public void setString(String key, String value) {
    store.setValue(RemoteConfigs.SETTINGS, name, key, value);
  }

  private long getLong(String key) {
    String value = get(key);
    // An unset key reads as -1, so a remote never fetched reports -1 for both revisions; text that
    // is not a number makes parseLong throw NumberFormatException.
    return value == null ? -1 : Long.parseLong(value);
  }

  public long getLastFetched() {
    return getLong("lastFetched");
  }

  public void setLastFetched(long revision) {
    setString("lastFetched", Long.toString(revision));
  }

  public long getMinimumRevision() {
    return getLong("minimumRevision");
  }

  public void setMinimumRevision(long revision) {
    setString("minimumRevision", Long.toString(revision));
  }

  public RemoteUrl getRootUrl() {
    String url = get("rootUrl");
    return url == null ? null : RemoteUrl.of(url);
  }

  public void setRootUrl(RemoteUrl url) {
    setString("rootUrl", url.toString());
  }

  public String getUuid() {
    return get("uuid");
  }

  public void setUuid(String uuid) {
    setString("uuid", uuid);
  }

  public void clearRewriteRoot() {
    // Removes only this key, while clear below drops the remote's whole subsection, rewriteRoot
    // included.
    store.unsetValue(RemoteConfigs.SETTINGS, name, "rewriteRoot");
  }

  public void clear() {
    store.removeSection(RemoteConfigs.SETTINGS, name);
  }
}
