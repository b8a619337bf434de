/*
 * SvnSectionReader built from a reason that also carries the affected path.
 */
package app.rebase;

public class PathError extends SvnSectionReader {
  private final String path;

  public PathError(String reason, String path) {
    super(reason);
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
