package app.svn.remote.property;

/**
 * Subversion's own property names.
 */
public final class SvnProperties {

  private SvnProperties() {
  }

  /** A versioned property, as opposed to the entry and working-copy ones a server may send along. */
  public static boolean isRelevant(String name) {
    return !name.startsWith("svn:entry:") && !name.startsWith("svn:wc:");
  }
}
