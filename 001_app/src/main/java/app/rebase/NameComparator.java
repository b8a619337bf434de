package app.rebase;

import java.util.Comparator;

/**
 * Orders tree entries by path.
 */
final class NameComparator implements Comparator {

  public int compare(Object a, Object b) {
    return ((SvnRepoContext) a).getPath().compareTo(((SvnRepoContext) b).getPath());
  }
}
