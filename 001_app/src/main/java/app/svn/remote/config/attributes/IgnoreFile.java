package app.svn.remote.config.attributes;

import java.util.List;

/** The patterns of a .gitignore file. */
public class IgnoreFile extends AttributeSet {

  IgnoreFile(String path, List<String> rules) {
    super(path, rules);
  }
}
