package app.svn.remote.walk;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Sees each entry of an EntryWalker's walk.
 */
public interface WalkVisitor {

  void visit(TreeWalk walk);
}
