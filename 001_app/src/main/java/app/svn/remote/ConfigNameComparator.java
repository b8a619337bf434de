package app.svn.remote;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders the keys of a submodule section as SubmoduleList.PROPERTY_NAMES lists them; other keys follow by name.
 */
class ConfigNameComparator implements Comparator<String> {

  public int compare(String a, String b) {
    int result = Integer.compare(rank(a), rank(b));
    return result != 0 ? result : a.compareTo(b);
  }

  private static int rank(String name) {
    int index = Arrays.asList(SubmoduleList.PROPERTY_NAMES).indexOf(name.toLowerCase());
    return index < 0 ? SubmoduleList.PROPERTY_NAMES.length : index;
  }
}
