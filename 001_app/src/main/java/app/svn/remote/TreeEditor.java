package app.svn.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/**
 * Builds svn:mergeinfo from revision ranges of paths under the remote (prefix: the remote's path in its repository).
 */
class TreeEditor {

  private final String prefix;
  private final Map<String, List<SVNMergeRange>> ranges = new HashMap<String, List<SVNMergeRange>>();

  TreeEditor(String prefix) {
    this.prefix = prefix == null || prefix.isEmpty() ? "" : "/" + prefix;
  }

  /** Adds revisions from..to of the path (relative to the remote). */
  void addRange(String path, long from, long to) {
    String key = prefix + "/" + path;
    if (!ranges.containsKey(key)) {
      ranges.put(key, new ArrayList<SVNMergeRange>());
    }
    ranges.get(key).add(new SVNMergeRange(from - 1, to, true));
  }

  MergeInfo build() {
    Map<String, SVNMergeRangeList> map = new HashMap<String, SVNMergeRangeList>();
    for (Map.Entry<String, List<SVNMergeRange>> entry : ranges.entrySet()) {
      map.put(entry.getKey(), new SVNMergeRangeList(entry.getValue().toArray(new SVNMergeRange[0])));
    }
    return new MergeInfo(map);
  }
}
