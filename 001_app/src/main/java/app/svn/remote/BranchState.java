package app.svn.remote;

import app.rebase.Change;

import java.util.ArrayList;
import java.util.List;

/**
 * What a revision does to one branch: adds it (maybe as a copy of copyFrom@copyRevision), deletes it, or changes it;
 * the changed paths inside it; whether it changes the branch directory's own properties.
 */
public class BranchState {

  private final Change branch;
  private final List<EditEntry> entries = new ArrayList<EditEntry>();
  private boolean added;
  private boolean deleted;
  private boolean propertiesChanged;
  private String copyFrom;
  private long copyRevision = -1;

  public BranchState(Change branch) {
    this.branch = branch;
  }

  public Change getBranch() {
    return branch;
  }

  public boolean isAdded() {
    return added;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /** Every branch a fetch sees belongs to the remote's layout. */
  public boolean isTracked() {
    return true;
  }

  public boolean isPropertiesChanged() {
    return propertiesChanged;
  }

  public String getCopyFrom() {
    return copyFrom;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  public List<EditEntry> getEntries() {
    return entries;
  }

  public void setAdded(String copyFrom, long copyRevision) {
    this.added = true;
    this.copyFrom = copyFrom;
    this.copyRevision = copyRevision;
    entries.clear();
  }

  public void setDeleted() {
    this.deleted = true;
  }

  public void setPropertiesChanged() {
    this.propertiesChanged = true;
  }
}
