package app.svn.remote;

/**
 * One changed path of a revision: the path, the revision, the copy source (or null and -1), the action ('A' added,
 * 'M' modified, 'R' replaced, 'D' deleted) and whether it is a file.
 */
public class EditEntry {

  private final String path;
  private final long revision;
  private final String copyFrom;
  private final long copyRevision;
  private final char action;
  private final boolean file;

  public EditEntry(String path, long revision, String copyFrom, long copyRevision, char action, boolean file) {
    this.path = path;
    this.revision = revision;
    this.copyFrom = copyFrom;
    this.copyRevision = copyRevision;
    this.action = action;
    this.file = file;
  }

  public EditEntry(String path, long revision, char action, boolean file) {
    this(path, revision, null, -1, action, file);
  }

  public String getPath() {
    return path;
  }

  public String getCopyFrom() {
    return copyFrom;
  }

  public long getCopyRevision() {
    return copyRevision;
  }

  public char getAction() {
    return action;
  }

  public boolean isFile() {
    return file;
  }
}
