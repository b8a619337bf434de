package app.svn.remote.property.change;

import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Property changes by path: each name with its new value, null when it was deleted.
 */
public class ChangeSet {

  private final Map<String, Map<String, SVNPropertyValue>> changes = new TreeMap<String, Map<String, SVNPropertyValue>>();

  public void addProperty(String path, String name, SVNPropertyValue value) {
    changes.computeIfAbsent(path, p -> new TreeMap<String, SVNPropertyValue>()).put(name, value);
  }

  public boolean isEmpty() {
    return changes.isEmpty();
  }

  /** The changed properties of a path, empty when it has none. */
  public Map<String, SVNPropertyValue> getProperties(String path) {
    return changes.getOrDefault(path, new TreeMap<String, SVNPropertyValue>());
  }
}
