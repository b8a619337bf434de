/*
 * Kinds of tree entry, each flagged as directory or not; only TREE is one, getMode returns that
 * same flag and isFileLike returns its negation.
 */
package app.rebase;

public enum EntryType {

  FILE(false),
  TREE(true),
  SYMLINK(false),
  GITLINK(false),
  MISSING(false);

  private final boolean directory;

  EntryType(boolean directory) {
    this.directory = directory;
  }

  public boolean isDirectory() {
    return directory;
  }

  /** The kind, as the walk's policies compare it. */
  public EntryType getKind() {
    return this;
  }

  public boolean getMode() {
    return directory;
  }

  public boolean isFileLike() {
    return !directory;
  }
}
