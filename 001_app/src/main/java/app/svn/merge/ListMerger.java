package app.svn.merge;

import app.rebase.BlobId;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a commit's parents in order: the branch's previous commit first, then the others, each once.
 */
public enum ListMerger {
  /** Also keeps the end commit of the path store. */
  FULL,
  PARTIAL;

  public List<BlobId> merge(BlobId start, BlobId end, List commits) {
    List<BlobId> parents = new ArrayList<BlobId>();
    add(parents, start);
    for (Object commit : commits) {
      add(parents, (BlobId) commit);
    }
    if (this == FULL) {
      add(parents, end);
    }
    return parents;
  }

  private static void add(List<BlobId> parents, BlobId commit) {
    if (commit != null && !parents.contains(commit)) {
      parents.add(commit);
    }
  }
}
