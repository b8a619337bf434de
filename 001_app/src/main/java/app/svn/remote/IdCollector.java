package app.svn.remote;

import app.rebase.BlobId;
import app.svn.remote.walk.WalkVisitor;

import java.util.Collection;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Adds the id of every walked entry to a collection.
 */
class IdCollector implements WalkVisitor {

  private final Collection ids;

  IdCollector(Collection ids) {
    this.ids = ids;
  }

  public void visit(TreeWalk walk) {
    ids.add(BlobId.of(walk.getObjectId(0)));
  }
}
