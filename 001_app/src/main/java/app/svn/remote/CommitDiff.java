package app.svn.remote;

import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The changes between two commits' trees, or a commit's parents with the one it is compared with.
 */
public class CommitDiff {

  private final List<DiffEntry> entries;

  private List<RevCommit> parents;
  private RevCommit commit;

  CommitDiff(List<DiffEntry> entries) {
    this.entries = entries;
  }

  CommitDiff(List<RevCommit> parents, RevCommit commit) {
    this(null);
    this.parents = parents;
    this.commit = commit;
  }

  public List<RevCommit> getParents() {
    return parents;
  }

  public RevCommit getCommit() {
    return commit;
  }
}
