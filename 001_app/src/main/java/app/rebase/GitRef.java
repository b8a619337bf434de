/*
 * Holds a ref's full name parsed into a RefName and compares refs by it. Short names come from
 * JGit's shortenRefName, and the branch and tag tests check for the refs/heads/ and refs/tags/
 * prefixes.
 */
package app.rebase;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;

/**
 * A Git ref (HEAD, a branch, a remote branch or a tag) by its full name.
 */
public final class GitRef {

  public static final GitRef HEAD = new GitRef(Constants.HEAD);
  /**
   * DEFAULT is the very same instance as HEAD.
   */
  public static final GitRef DEFAULT = HEAD;

  private final RefName refName;

  private GitRef(String fullName) {
    this.refName = RefName.parse(fullName);
  }

  public static GitRef of(String fullName) {
    return new GitRef(fullName);
  }

  public String getName() {
    return refName.getFullName();
  }

  public RefName getRefName() {
    return refName;
  }

  public RefName getShortRef() {
    // For example, refs/heads/main gives main and refs/remotes/svn/trunk gives svn/trunk.
    return RefName.parse(Repository.shortenRefName(getName()));
  }

  public boolean isBranch() {
    return getName().startsWith(Constants.R_HEADS);
  }

  public boolean isTag() {
    return getName().startsWith(Constants.R_TAGS);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GitRef && ((GitRef) o).refName.equals(refName);
  }

  @Override
  public int hashCode() {
    return refName.hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
