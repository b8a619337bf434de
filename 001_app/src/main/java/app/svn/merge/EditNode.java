/*
 * A file or directory path in an edit that is either added, optionally from a copy source and
 * revision, or opened. replay sends the matching add or open call, and closeNode sends closeFile
 * with a checksum or closeDir. Equality, hashing and ordering use only the path, so two nodes for
 * one path are equal even when their kind or add flag differ. finish sends nothing.
 */
package app.svn.merge;

class EditNode implements EditItem {
  private final String path;
  private final String copyFrom;
  private final long copyRevision;
  private boolean file;
  private final boolean add;

  /**
   * Nodes built here have no copy source, and their copy revision is -1.
   */
  private EditNode(String path, boolean file, boolean add) {
    this.path = path;
    this.file = file;
    this.add = add;
    this.copyFrom = null;
    this.copyRevision = -1;
  }

  EditNode(String path, boolean file, boolean add, String copyFrom, long copyRevision) {
    this.path = path;
    this.file = file;
    this.add = add;
    this.copyFrom = copyFrom;
    this.copyRevision = copyRevision;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean isFile() {
    return file;
  }

  @Override
  public boolean isDir() {
    return !file;
  }

  public String getCopyFrom() {
    return copyFrom;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    EditNode node = (EditNode) obj;
    if (!path.equals(node.path)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return (add ? "add" : "open") + (file ? " file " : " dir ") + path;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public void replay(DeltaEditor consumer, long revision) {
    // Added nodes pass their copy source and copy revision. Opened nodes pass the revision given
    // to replay, and their own copy fields are not used.
    if (file) {
      if (add) {
        consumer.addFile(path, copyFrom, copyRevision);
      } else {
        consumer.openFile(path, revision);
      }
    } else {
      if (add) {
        consumer.addDir(path, copyFrom, copyRevision);
      } else {
        consumer.openDir(path, revision);
      }
    }
  }

  @Override
  public void finish(DeltaEditor consumer) {
    // no additional ops
  }

  @Override
  public void closeNode(DeltaEditor consumer, String expectedChecksum) {
    if (file) {
      consumer.closeFile(path, expectedChecksum);
    } else {
      // closeDir carries no path, so the consumer closes whichever directory it has open at that
      // moment.
      consumer.closeDir();
    }
  }

  @Override
  public void setFile(boolean file) {
    // Changing the kind changes which calls replay and closeNode make, but not equality or
    // hashing, which use only the path.
    this.file = file;
  }

  /**
   * Paths are compared as plain strings, so "a/b" sorts before "a/c". Any node sorts after null.
   */
  public int compareNodes(EditItem other) {
    if (other == null) {
      return 1;
    }
    return path.compareTo(other.getPath());
  }

  @Override
  public int compareTo(Object obj) {
    // Any argument that is not an EditItem fails the cast with a ClassCastException.
    return compareNodes((EditItem) obj);
  }
}
