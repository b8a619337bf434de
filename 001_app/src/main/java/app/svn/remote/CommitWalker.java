package app.svn.remote;

import app.rebase.BlobId;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Compares other commits with one commit.
 */
public class CommitWalker {

  private final GitConfigSource repository;
  private final RevCommit from;

  public CommitWalker(GitConfigSource repository, RevCommit from) {
    this.repository = repository;
    this.from = from;
  }

  @SneakyThrows
  public CommitDiff diff(RevCommit to) {
    TreeWalk walk = new TreeWalk(repository.getRepository());
    try {
      walk.setRecursive(true);
      walk.addTree(from.getTree());
      walk.addTree(to.getTree());
      List<DiffEntry> entries = DiffEntry.scan(walk);
      return new CommitDiff(entries);
    } finally {
      walk.release();
    }
  }

  /** The commit's parents, and its first parent (null for a root) as the commit it is compared with. */
  public CommitDiff walk(RevCommit commit) {
    RevCommit parsed = repository.parseCommit(BlobId.of(commit));
    List<RevCommit> parents = Arrays.asList(parsed.getParents());
    return new CommitDiff(parents, parents.isEmpty() ? null : parents.get(0));
  }
}
