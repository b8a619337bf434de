/*
 * Listens to ref-change events and files each change's path into one of three lists by comparing
 * the entry before (index 0) with the entry after (index 1). A path is added or deleted when only
 * one side is dirty, and updated when something else differs.
 */
package app.rebase;

import java.util.List;

/**
 * Sorts the changed paths of an old and a new tree into deleted, added and updated ones.
 */
final class EntryCollector implements RefChangeListener {

  private final List deletes;
  private final List additions;
  private final List updates;

  /**
   * The lists belong to the caller and are appended to in place.
   */
  EntryCollector(CommitOperation operation, List deletes, List additions, List updates) {
    this.deletes = deletes;
    this.additions = additions;
    this.updates = updates;
  }

  public void onBegin(RefChange change) {
    SvnRepoContext before = change.getEntry(0);
    SvnRepoContext after = change.getEntry(1);
    if (before.isDirty() && !after.isDirty()) {
      additions.add(change.getPath());
    } else if (!before.isDirty() && after.isDirty()) {
      deletes.add(change.getPath());
    } else if (!before.isDirty() && !before.getHead().equals(after.getHead())
        || before.getConfig() != after.getConfig() || before.isBare() != after.isBare()) {
      updates.add(change.getPath());
    }
  }

  public void onEnd(RefChange change) {
  }
}
