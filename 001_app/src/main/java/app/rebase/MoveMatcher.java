package app.rebase;

import app.svn.remote.PathUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Gathers what directory-move matching needs from a walk of an old and a new tree: the trees of the directories
 * around known moves (old ones in fromFiles, new ones in toFiles), and for each moved file (files: new path to old
 * path) its directories as a candidate pair (dirs) with one more match counted for the new directory (dirCount).
 */
final class MoveMatcher implements RefChangeListener {

  private final Set bases;
  private final Map fromFiles;
  private final Map toFiles;
  private final HashMap moves;
  private final HashMap files;
  private final HashMap dirs;
  private final HashMap dirCount;

  MoveMatcher(CommitOperation operation, Set bases, Map fromFiles, Map toFiles, HashMap moves, HashMap files,
      HashMap dirs, HashMap dirCount) {
    this.bases = bases;
    this.fromFiles = fromFiles;
    this.toFiles = toFiles;
    this.moves = moves;
    this.files = files;
    this.dirs = dirs;
    this.dirCount = dirCount;
  }

  public void onBegin(RefChange change) {
    String path = change.getPath();
    SvnRepoContext before = change.getEntry(0);
    SvnRepoContext after = change.getEntry(1);
    if (bases.contains(path) && before.getConfig() == EntryType.TREE) {
      fromFiles.put(path, before.getHead());
    }
    if (bases.contains(path) && after.getConfig() == EntryType.TREE) {
      toFiles.put(path, after.getHead());
    }
    String source = (String) moves.get(path);
    if (source != null && after.getConfig().isFileLike()) {
      files.put(path, source);
      String dest = PathUtils.parent(path);
      String from = PathUtils.parent(source);
      if (!dest.equals(from) && dirs.get(dest) == null) {
        dirs.put(dest, from);
      }
      if (from.equals(dirs.get(dest))) {
        Integer count = (Integer) dirCount.get(dest);
        dirCount.put(dest, count == null ? 1 : count + 1);
      }
    }
  }

  public void onEnd(RefChange change) {
  }
}
