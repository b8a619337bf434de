/*
 * Pairs a name with a value and caches PathUtils.hash of the name. Ordering uses only that cached
 * hash, in descending order, while equals and hashCode also compare the value and the name.
 */
package app.rebase;

import app.svn.remote.PathUtils;

class CacheKey implements Comparable {

  final String name;
  final String value;
  private final int hash;

  public CacheKey(String name, String value) {
    this.name = name;
    this.value = value;
    hash = PathUtils.hash(name);
  }

  /**
   * Negates diffHash so that higher hashes sort first. For hashes 5 and 3, diffHash gives 2 and
   * this returns -2, so the key with 5 comes before the one with 3. A null argument yields -1.
   */
  public int compareKeys(CacheKey o) {
    return -diffHash(o);
  }

  private int diffHash(CacheKey o) {
    if (o == null) {
      return 1;
    }
    return hash - o.hash;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    CacheKey cacheKey = (CacheKey) o;

    if (hash != cacheKey.hash)
      return false;
    if (!value.equals(cacheKey.value))
      return false;
    if (!name.equals(cacheKey.name))
      return false;

    return true;
  }

  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + value.hashCode();
    result = 31 * result + hash;
    return result;
  }

  public int compareTo(Object o) {
    CacheKey cacheKey = (CacheKey) o;
    return compareKeys(cacheKey);
  }
}
