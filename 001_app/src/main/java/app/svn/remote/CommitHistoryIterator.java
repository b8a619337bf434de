/*
 * Iterates over a commit and its ancestors in the order the given RevWalk yields them. The
 * constructor resets the walk before marking the start, so start points from any earlier use of
 * the same walk are dropped.
 */
package app.svn.remote;

import app.svn.remote.iter.CommitIterator;

import java.util.Iterator;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * A commit and its ancestors, through a RevWalk started at it.
 */
class CommitHistoryIterator implements CommitIterator {

  private final Iterator<RevCommit> commits;

  @SneakyThrows
  CommitHistoryIterator(RevWalk walk, RevCommit start) {
    // Without the reset, start points or seen flags from an earlier walk would limit or mix into
    // this history.
    walk.reset();
    walk.markStart(walk.parseCommit(start));
    this.commits = walk.iterator();
  }

  public boolean hasNext() {
    return commits.hasNext();
  }

  public RevCommit next() {
    return commits.next();
  }
}
