/*
 * Keeps directory pairs in a sorted set that next drains deepest first; a pair added twice with
 * the same name and value is stored once.
 */
package app.rebase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Directory pairs (new path, old path) still to try as moves, deepest first.
 */
final class PendingPairs {

  private final TreeSet<CacheKey> pairs = new TreeSet<CacheKey>(new java.util.Comparator<CacheKey>() {
    public int compare(CacheKey a, CacheKey b) {
      // Depth counts '/'-separated segments, and b minus a puts deeper names first: a/b/c (3)
      // comes before a/b (2). Equal depths compare name, newline, value.
      int depth = b.name.split("/").length - a.name.split("/").length;
      return depth != 0 ? depth : (a.name + "\n" + a.value).compareTo(b.name + "\n" + b.value);
    }
  });

  PendingPairs(HashMap dirs) {
    for (Iterator it = dirs.entrySet().iterator(); it.hasNext();) {
      Map.Entry pair = (Map.Entry) it.next();
      add((String) pair.getKey(), (String) pair.getValue());
    }
  }

  boolean isEmpty() {
    return pairs.isEmpty();
  }

  CacheKey next() {
    return pairs.pollFirst();
  }

  void add(String name, String value) {
    pairs.add(new CacheKey(name, value));
  }
}
