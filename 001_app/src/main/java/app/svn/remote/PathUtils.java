package app.svn.remote;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for '/'-separated repository paths ("" is the root).
 */
public final class PathUtils {

  private PathUtils() {
  }

  public static int hash(String path) {
    return path == null ? 0 : path.hashCode();
  }

  /** The parent path, "" for a top-level entry and null for the root. */
  public static String parent(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    int slash = path.lastIndexOf('/');
    return slash < 0 ? "" : path.substring(0, slash);
  }

  public static String getParent(String path) {
    return parent(path);
  }

  /** The number of segments: 0 for the root, 1 for "a", 2 for "a/b". */
  public static int getDepth(String path) {
    return path == null || path.isEmpty() ? 0 : path.split("/").length;
  }

  public static String join(String parent, String child) {
    return parent == null || parent.isEmpty() ? child : child.isEmpty() ? parent : parent + "/" + child;
  }

  /** Whether path lies under ancestor; equal paths count only when strict is false. */
  public static boolean isAncestor(String ancestor, String path, boolean strict) {
    if (ancestor.equals(path)) {
      return !strict;
    }
    return ancestor.isEmpty() || path.startsWith(ancestor + "/");
  }

  public static boolean isChildOf(String path, String parent, boolean strict) {
    return isAncestor(parent, path, strict);
  }

  /**
   * The path's ancestors from the root down ("", "a", "a/b", ...) with at least minDepth segments, the path itself last
   * when included.
   */
  public static Iterable<String> prefixes(String path, int minDepth, boolean includeSelf) {
    List<String> result = new ArrayList<String>();
    String[] segments = path.isEmpty() ? new String[0] : path.split("/");
    int end = includeSelf ? segments.length : segments.length - 1;
    StringBuilder prefix = new StringBuilder();
    for (int depth = 0; depth <= end; depth++) {
      if (depth > 0) {
        prefix.append(depth > 1 ? "/" : "").append(segments[depth - 1]);
      }
      if (depth >= minDepth) {
        result.add(prefix.toString());
      }
    }
    return result;
  }

  /** The path of file under root, '/'-separated, or null when it lies outside. */
  public static String relativize(File root, File file) {
    String rootPath = root.getAbsolutePath();
    String filePath = file.getAbsolutePath();
    if (filePath.equals(rootPath)) {
      return "";
    }
    if (!filePath.startsWith(rootPath + File.separator)) {
      return null;
    }
    return filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
  }
}
