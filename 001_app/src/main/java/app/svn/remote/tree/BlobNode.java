/*
 * Lists a Git tree of the repository directory by directory with a jgit TreeWalk, turning each
 * entry into a context that carries its name, object id, executable flag and entry type. A child
 * context is passed back to list to read the directory it names.
 */
package app.svn.remote.tree;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.DefaultRepository;
import app.rebase.EntryType;
import app.rebase.SvnRepoContext;
import app.svn.remote.GitConfigSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * A Git tree of the repository.
 */
public class BlobNode extends Node {

  private final GitConfigSource repository;
  private final BlobId id;

  public BlobNode(GitConfigSource repository, BlobId id) {
    this.repository = repository;
    // Null and BlobId.none() both become null, which getId reports as an empty tree and which
    // makes list return nothing for the root.
    this.id = id == null || id.equals(BlobId.none()) ? null : id;
  }

  @Override
  public BlobId getId() {
    return id;
  }

  @Override
  public List<SvnRepoContext> list(SvnRepoContext dir) {
    List<SvnRepoContext> entries = new ArrayList<SvnRepoContext>();
    // The root is listed when dir is null. Otherwise the id stored in the directory's entry is
    // read as a tree.
    BlobId tree = dir == null ? id : dir.getHead();
    if (tree == null) {
      return entries;
    }
    TreeWalk walk = new TreeWalk(repository.getRepository());
    try {
      walk.addTree(tree.getObjectId());
      while (walk.next()) {
        FileMode mode = walk.getFileMode(0);
        DefaultRepository entry = new DefaultRepository(dir);
        entry.setName(walk.getNameString());
        entry.setHead(BlobId.of(walk.getObjectId(0)));
        // The bare flag holds whether the entry is executable, which is the only mode detail kept
        // beyond the entry type.
        entry.setBare(mode == FileMode.EXECUTABLE_FILE);
        entry.setRepoConfig(mode == FileMode.TREE ? EntryType.TREE : mode == FileMode.SYMLINK ? EntryType.SYMLINK
            : mode == FileMode.GITLINK ? EntryType.GITLINK : EntryType.FILE);
        entries.add(entry);
      }
      return entries;
    } catch (IOException e) {
      throw AppException.wrap(e);
    } finally {
      // Runs on both the return and the exception path, so the walk's reader is always released.
      walk.release();
    }
  }
}
