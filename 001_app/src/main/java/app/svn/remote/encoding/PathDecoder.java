package app.svn.remote.encoding;

import java.io.IOException;

/**
 * Turns the raw bytes of a Git path into a String and back, in the repository's path name encoding.
 */
public interface PathDecoder {

  String decode(byte[] raw);

  byte[] encode(String path) throws IOException;
}
