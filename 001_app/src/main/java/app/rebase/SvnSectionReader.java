package app.rebase;

/**
 * A secret handed to the Subversion authentication (a passphrase), or the reason a path was refused.
 */
public class SvnSectionReader {

  private final String value;

  public SvnSectionReader(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }
}
