package app.svn.remote;

import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * The changes between two commits' trees.
 */
public class CommitDiff {

  private final List<DiffEntry> entries;

  CommitDiff(List<DiffEntry> entries) {
    this.entries = entries;
  }
}
