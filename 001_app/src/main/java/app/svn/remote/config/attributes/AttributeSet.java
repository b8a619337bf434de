package app.svn.remote.config.attributes;

import java.util.List;

/**
 * The rules of one .gitattributes or .gitignore file: its path and its lines, without blank lines
 * and comments. Two sets are equal when they give the same rules at the same path.
 */
public class AttributeSet {

  private final String path;
  private final List<String> rules;

  AttributeSet(String path, List<String> rules) {
    this.path = path;
    this.rules = rules;
  }

  public List<String> getRules() {
    return rules;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((AttributeSet) o).path.equals(path)
        && ((AttributeSet) o).rules.equals(rules);
  }

  @Override
  public int hashCode() {
    return path.hashCode() * 31 + rules.hashCode();
  }
}
