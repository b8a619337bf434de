package app.rebase;

/**
 * A branch binding of an svn-remote: a Subversion path pattern and the Git ref pattern it maps to, written
 * "path:ref", e.g. "trunk:refs/remotes/svn/trunk" or "branches/*:refs/remotes/svn/branches/*". A '*' stands for one
 * path segment, the branch name.
 */
public final class Change {

  private final String path;
  private final String ref;

  public Change(String spec) {
    int colon = spec.lastIndexOf(':');
    if (colon < 0) {
      throw new IllegalArgumentException("Bad branch binding " + spec);
    }
    this.path = trim(spec.substring(0, colon));
    this.ref = spec.substring(colon + 1).trim();
  }

  /** The binding written as spec, or null for null. */
  public static Change parse(String spec) {
    return spec == null ? null : new Change(spec);
  }

  private static String trim(String path) {
    path = path.trim();
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  public String getPath() {
    return path;
  }

  /** The branch path relative to the remote URL, e.g. "branches/x". */
  public String getName() {
    return path;
  }

  /** The Git ref the branch maps to. */
  public GitRef getBranch() {
    return GitRef.of(ref);
  }

  /** Whether the branch directory branchPath is one of this binding's branches. */
  public boolean containsBranch(String branchPath) {
    return getBranchRef(branchPath) != null;
  }




  /**
   * The concrete binding of the branch that holds svnPath (a path relative to the remote URL), e.g.
   * "branches/x:refs/remotes/svn/branches/x" for "branches/x/dir/file" under "branches/*:refs/remotes/svn/branches/*",
   * or null when this binding does not cover the path.
   */
  public Change matchBranch(String svnPath) {
    int star = path.indexOf('*');
    if (star < 0) {
      boolean covered = path.isEmpty() || svnPath.equals(path) || svnPath.startsWith(path + "/");
      return covered ? this : null;
    }
    String prefix = path.substring(0, star);
    if (!svnPath.startsWith(prefix) || svnPath.length() == prefix.length()) {
      return null;
    }
    int end = svnPath.indexOf('/', prefix.length());
    String branchPath = end < 0 ? svnPath : svnPath.substring(0, end);
    String ref = getBranchRef(branchPath);
    return ref == null ? null : new Change(branchPath + ":" + ref);
  }

  /** The Git ref that the branch directory branchPath maps to, or null when it is not a branch of this binding. */
  public String getBranchRef(String branchPath) {
    int star = path.indexOf('*');
    if (star < 0) {
      return branchPath.equals(path) ? ref : null;
    }
    String prefix = path.substring(0, star);
    String suffix = path.substring(star + 1);
    if (!branchPath.startsWith(prefix) || !branchPath.endsWith(suffix)
        || branchPath.length() <= prefix.length() + suffix.length()) {
      return null;
    }
    String name = branchPath.substring(prefix.length(), branchPath.length() - suffix.length());
    return name.contains("/") ? null : ref.replace("*", name);
  }


  /** The branch directory whose Git ref is refName, or null. */
  public String getBranchPath(String refName) {
    int star = ref.indexOf('*');
    if (star < 0) {
      return refName.equals(ref) ? path : null;
    }
    String prefix = ref.substring(0, star);
    String suffix = ref.substring(star + 1);
    if (!refName.startsWith(prefix) || !refName.endsWith(suffix) || refName.length() <= prefix.length() + suffix.length()) {
      return null;
    }
    return path.replace("*", refName.substring(prefix.length(), refName.length() - suffix.length()));
  }

  /** Whether the two bindings can map one Subversion path or one ref. */
  public static boolean intersects(Change a, Change b) {
    return a.intersects(b);
  }

  public boolean intersects(Change other) {
    return overlap(path, other.path) || overlap(ref, other.ref);
  }

  private static boolean overlap(String a, String b) {
    String prefixA = a.contains("*") ? a.substring(0, a.indexOf('*')) : a;
    String prefixB = b.contains("*") ? b.substring(0, b.indexOf('*')) : b;
    if (!a.contains("*") && !b.contains("*")) {
      return a.equals(b);
    }
    return prefixA.startsWith(prefixB) || prefixB.startsWith(prefixA);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Change && ((Change) o).path.equals(path) && ((Change) o).ref.equals(ref);
  }

  @Override
  public int hashCode() {
    return path.hashCode() * 31 + ref.hashCode();
  }

  @Override
  public String toString() {
    return path + ":" + ref;
  }
}
