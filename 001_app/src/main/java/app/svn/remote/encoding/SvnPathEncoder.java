package app.svn.remote.encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Path names in a named encoding (svn.pathnameencoding), UTF-8 when none is set.
 */
public class SvnPathEncoder implements PathDecoder {

  private final Charset charset;

  public SvnPathEncoder(String encoding) {
    this.charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
  }

  public String decode(byte[] raw) {
    return new String(raw, charset);
  }

  public byte[] encode(String path) {
    return path.getBytes(charset);
  }
}
