package app.svn.remote.tree.filter;

/**
 * What the rules send: the MIME type of a binary file.
 */
public class Options {

  public static final Options DEFAULT = new Options("application/octet-stream");

  private final String binaryMimeType;

  public Options(String binaryMimeType) {
    this.binaryMimeType = binaryMimeType;
  }

  public String getBinaryMimeType() {
    return binaryMimeType;
  }
}
