/*
 * Lists every non-tree entry of a git tree, recursively, into a path-sorted map with each entry's
 * object id and kind, and lets callers drop paths before iterating in path order.
 */
package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.DefaultRepository;
import app.rebase.EntryType;
import app.rebase.SvnRepoContext;

import java.util.Iterator;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Listings of trees, to compare two trees entry by entry.
 */
public class PathEncoder {

  /** Every entry under a tree, in path order, less the paths excluded. */
  public static class TreeListing implements Iterable<SvnRepoContext> {

    /**
     * Keyed by path, so iteration runs in sorted path order, and a second load into the same
     * listing merges, later entries replacing ones at the same key.
     */
    private final TreeMap<String, SvnRepoContext> entries = new TreeMap<String, SvnRepoContext>();

    @SneakyThrows
    public void load(GitConfigSource repository, BlobId tree) {
      TreeWalk walk = new TreeWalk(repository.getRepository());
      try {
        walk.addTree(tree.toObjectId());
        // Recursive mode descends into subtrees and yields only their leaves, so directories never
        // become entries.
        walk.setRecursive(true);
        while (walk.next()) {
          FileMode mode = walk.getFileMode(0);
          DefaultRepository entry = new DefaultRepository();
          entry.setName(walk.getPathString());
          entry.setHead(BlobId.of(walk.getObjectId(0)));
          entry.setBare(FileMode.EXECUTABLE_FILE.equals(mode));
          // Any mode other than symlink or gitlink, executable files included, is recorded as
          // FILE; setBare carries the executable bit.
          entry.setRepoConfig(FileMode.SYMLINK.equals(mode) ? EntryType.SYMLINK
              : FileMode.GITLINK.equals(mode) ? EntryType.GITLINK : EntryType.FILE);
          entries.put(entry.getPath(), entry);
        }
      } finally {
        walk.release();
      }
    }

    public void exclude(String path) {
      entries.remove(path);
    }

    public int size() {
      return entries.size();
    }

    public Iterator<SvnRepoContext> iterator() {
      return entries.values().iterator();
    }
  }
}
