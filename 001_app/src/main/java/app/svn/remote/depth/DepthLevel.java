package app.svn.remote.depth;

/**
 * How deep a commit sends a branch's tree: DEFAULT sends all of it.
 */
public enum DepthLevel {
  DEFAULT
}
