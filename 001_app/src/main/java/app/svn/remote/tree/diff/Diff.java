package app.svn.remote.tree.diff;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.RefChange;
import app.rebase.RefChangeListener;
import app.svn.remote.GitConfigSource;
import app.svn.remote.tree.Walker;

import java.io.IOException;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * What changes from an old tree to a new one: the removed paths, and after compute the renamed files (moves: new path
 * to old path; sources: new path to the old file's id).
 */
public class Diff implements RefChangeListener {

  private final GitConfigSource repository;
  private final HashMap moves = new HashMap();
  private final HashMap sources = new HashMap();
  private final SortedSet removals = new TreeSet();
  private BlobId oldTree;
  private BlobId newTree;

  public Diff(GitConfigSource repository) {
    this.repository = repository;
  }

  /** Walks the walker's two trees (old first). */
  public void analyze(Walker walker) {
    oldTree = walker.getNodes().get(0).getId();
    newTree = walker.getNodes().get(1).getId();
    walker.addVisitor(this);
    walker.walk();
  }

  public void onBegin(RefChange change) {
    if (!change.getEntry(0).isDirty() && change.getEntry(1).isDirty()) {
      removals.add(change.getPath());
    }
  }

  public void onEnd(RefChange change) {
  }

  /** Finds the renamed files, by Git's rename detection over the two trees' ids. */
  public void compute() {
    TreeWalk walk = new TreeWalk(repository.getRepository());
    try {
      walk.setRecursive(true);
      addTree(walk, oldTree);
      addTree(walk, newTree);
      RenameDetector detector = new RenameDetector(repository.getRepository());
      detector.addAll(DiffEntry.scan(walk));
      for (DiffEntry entry : detector.compute()) {
        if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
          moves.put(entry.getNewPath(), entry.getOldPath());
          sources.put(entry.getNewPath(), BlobId.of(entry.getOldId().toObjectId()));
        }
      }
    } catch (IOException e) {
      throw AppException.wrap(e);
    } finally {
      walk.release();
    }
  }

  private void addTree(TreeWalk walk, BlobId tree) throws IOException {
    if (tree == null) {
      walk.addTree(new EmptyTreeIterator());
    } else {
      walk.addTree(tree.getObjectId());
    }
  }

  public HashMap getMoves() {
    return moves;
  }

  public HashMap getSources() {
    return sources;
  }

  public SortedSet getRemovals() {
    return removals;
  }
}
