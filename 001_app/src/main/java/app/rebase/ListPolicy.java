package app.rebase;

import java.util.List;

/**
 * Allows the paths of two lists: those added or deleted, and those updated. Every allowed directory is walked.
 */
final class ListPolicy implements AllowPolicy {

  private final List changed;
  private final List updated;

  ListPolicy(List changed, List updated) {
    this.changed = changed;
    this.updated = updated;
  }

  public boolean allows(RefChange change) {
    return changed.contains(change.getPath()) || updated.contains(change.getPath());
  }

  public boolean denies(RefChange change) {
    return true;
  }
}
