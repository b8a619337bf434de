/*
 * Names the one tree that EntryWalker walks: it opens a TreeWalk over that tree, and the walker
 * sets its options, drives it and releases it.
 */
package app.svn.remote.walk;

import app.rebase.BlobId;
import app.svn.remote.GitConfigSource;

import lombok.SneakyThrows;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * The tree an EntryWalker walks.
 */
public class TreeVisitor implements WalkVisitor {

  private final GitConfigSource repository;
  private final BlobId tree;

  public TreeVisitor(GitConfigSource repository, BlobId tree) {
    this.repository = repository;
    this.tree = tree;
  }

  /**
   * Package-private, for EntryWalker; the IOException that addTree can throw is rethrown
   * unchecked.
   */
  @SneakyThrows
  TreeWalk open() {
    TreeWalk walk = new TreeWalk(repository.getRepository());
    walk.addTree(tree.toObjectId());
    return walk;
  }

  public void visit(TreeWalk walk) {
  }
}
