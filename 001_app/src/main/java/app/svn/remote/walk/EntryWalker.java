package app.svn.remote.walk;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Walks the tree of its TreeVisitor and hands every entry to all visitors; a recursive walk hands on the entries of
 * the subtrees too, each subtree after its entries.
 */
public class EntryWalker {

  private final List<WalkVisitor> visitors = new ArrayList<WalkVisitor>();
  private boolean recursive;

  public void addVisitor(WalkVisitor visitor) {
    visitors.add(visitor);
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  @SneakyThrows
  public void run() {
    for (WalkVisitor source : visitors) {
      if (source instanceof TreeVisitor) {
        TreeWalk walk = ((TreeVisitor) source).open();
        try {
          walk.setRecursive(recursive);
          walk.setPostOrderTraversal(recursive);
          while (walk.next()) {
            for (WalkVisitor visitor : visitors) {
              visitor.visit(walk);
            }
          }
        } finally {
          walk.release();
        }
      }
    }
  }
}
