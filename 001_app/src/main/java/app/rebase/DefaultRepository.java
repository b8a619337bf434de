package app.rebase;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * An entry of a tree: its path, object id, kind, executable bit (bare) and the Subversion properties it is sent
 * with. With no object it is missing (dirty): the tree has nothing at the path.
 */
public class DefaultRepository implements SvnRepoContext {

  private final SvnRepoContext parent;
  private String path = "";
  private BlobId head;
  private boolean bare;
  private EntryType config = EntryType.MISSING;
  private final Map remotes = new TreeMap();

  public DefaultRepository() {
    this(null);
  }

  public DefaultRepository(SvnRepoContext parent) {
    this.parent = parent;
  }

  public String getPath() {
    return path;
  }

  public BlobId getHead() {
    return head;
  }

  public boolean isBare() {
    return bare;
  }

  public EntryType getConfig() {
    return config;
  }

  public boolean isDirty() {
    return head == null;
  }

  public Map getRemotes() {
    return remotes;
  }

  public SvnRepoContext getParent() {
    return parent;
  }

  public void setName(String name) {
    path = parent == null || parent.getPath().isEmpty() ? name : parent.getPath() + "/" + name;
  }

  public void setBare(boolean bare) {
    this.bare = bare;
  }

  public void setRepoConfig(EntryType config) {
    this.config = config;
  }

  public void setHead(BlobId blob) {
    this.head = blob;
  }

  public void setProperty(String key, SVNPropertyValue value) {
    if (value == null) {
      remotes.remove(key);
    } else {
      remotes.put(key, value);
    }
  }
}
