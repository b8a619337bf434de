package app.svn.remote.tree.filter;

/**
 * The paths of a branch that a commit deletes.
 */
public interface Selection {

  boolean contains(String path);
}
