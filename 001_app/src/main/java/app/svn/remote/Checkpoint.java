/*
 * Pairs a branch with a revision as a value: two checkpoints are equal when both parts match, and
 * hashing uses the same parts, so it works as a map or set key.
 */
package app.svn.remote;

import app.rebase.Change;

import java.util.Objects;

/**
 * A Subversion state: a branch at a revision.
 */
class Checkpoint {

  private final Change change;
  private final long revision;

  Checkpoint(Change change, long revision) {
    this.change = change;
    this.revision = revision;
  }

  Change getChange() {
    return change;
  }

  long getRevision() {
    return revision;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Checkpoint && ((Checkpoint) o).revision == revision
        && Objects.equals(((Checkpoint) o).change, change);
  }

  @Override
  public int hashCode() {
    return Objects.hash(change, revision);
  }
}
