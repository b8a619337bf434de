package app.svn.remote;

import app.rebase.Change;
import app.rebase.GitRef;

/**
 * What a fetch was asked to bring: a ref, a branch binding, or neither (all branches).
 */
public class FetchTarget {

  private final GitRef ref;
  private final Change change;

  public FetchTarget(GitRef ref, Change change) {
    this.ref = ref;
    this.change = change;
  }

  @Override
  public String toString() {
    return ref != null ? ref.toString() : change != null ? change.toString() : "all branches";
  }
}
