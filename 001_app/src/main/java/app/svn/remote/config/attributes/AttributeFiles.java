/*
 * Turns the raw bytes of a .gitattributes or .gitignore file into a typed rule set, decoding them
 * with the repository's path decoder first. Both parsers share one line filter, so the two kinds
 * of file follow the same blank-line and comment rules.
 */
package app.svn.remote.config.attributes;

import app.svn.remote.encoding.PathDecoder;

import java.util.ArrayList;
import java.util.List;

/** Reads .gitattributes and .gitignore contents, whose patterns are in the repository's path encoding. */
public final class AttributeFiles {

  private AttributeFiles() {
  }

  public static AttributesFile parseAttributes(String path, byte[] data, PathDecoder decoder) {
    return new AttributesFile(path, rules(data, decoder));
  }

  public static IgnoreFile parseIgnore(String path, byte[] data, PathDecoder decoder) {
    return new IgnoreFile(path, rules(data, decoder));
  }

  private static List<String> rules(byte[] data, PathDecoder decoder) {
    List<String> rules = new ArrayList<String>();
    // Splits on LF or CRLF. A lone CR stays inside the line, and its trailing part is removed by
    // trim.
    for (String line : decoder.decode(data).split("\r?\n")) {
      // The comment test runs on the untrimmed line, so "  # x" is kept as the rule "# x" while "#
      // x" is dropped.
      if (!line.trim().isEmpty() && !line.startsWith("#")) {
        rules.add(line.trim());
      }
    }
    return rules;
  }
}
