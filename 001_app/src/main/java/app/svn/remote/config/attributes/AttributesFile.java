package app.svn.remote.config.attributes;

import java.util.List;

/** The rules of a .gitattributes file. */
public class AttributesFile extends AttributeSet {

  AttributesFile(String path, List<String> rules) {
    super(path, rules);
  }
}
