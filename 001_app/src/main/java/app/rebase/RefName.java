/*
 * Wraps a ref name exactly as given: parse does no normalizing, so getName and getFullName return
 * the same text, and equality and hashing use that text.
 */
package app.rebase;

import org.eclipse.jgit.lib.Constants;

/**
 * A Git ref name as written (refs/heads/x, or x for a short one).
 */
public final class RefName {

  private final String fullName;

  private RefName(String fullName) {
    this.fullName = fullName;
  }

  public static RefName parse(String name) {
    return new RefName(name);
  }

  public String getFullName() {
    return fullName;
  }

  public String getName() {
    return fullName;
  }

  /**
   * Only a name starting with refs/heads/ counts here; a short name such as x is neither a branch
   * nor a tag.
   */
  public boolean isBranch() {
    return fullName.startsWith(Constants.R_HEADS);
  }

  public boolean isTag() {
    return fullName.startsWith(Constants.R_TAGS);
  }

  public GitRef toRef() {
    return GitRef.of(fullName);
  }

  public GitRef toGitRef() {
    return toRef();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RefName && ((RefName) o).fullName.equals(fullName);
  }

  @Override
  public int hashCode() {
    return fullName.hashCode();
  }

  @Override
  public String toString() {
    return fullName;
  }
}
