package app.rebase;

/**
 * One path of a walk over several trees, with the entry each tree has there (a missing entry where it has none).
 */
public class RefChange {

  private final String path;
  private final SvnRepoContext[] entries;

  public RefChange(String path, SvnRepoContext[] entries) {
    this.path = path;
    this.entries = entries;
  }

  public String getPath() {
    return path;
  }

  public SvnRepoContext getEntry(int index) {
    return entries[index];
  }

  public int getEntryCount() {
    return entries.length;
  }
}
