package app.rebase;

import app.errors.AppException;
import app.errors.ConflictException;
import app.errors.GitException;
import app.svn.remote.CommitBuilders;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RevisionRef;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.storage.file.GC;
import org.eclipse.jgit.util.FS;

/**
 * Git operations on a repository's directory, and the callbacks of the steps over them: each callback works on the
 * repository's working tree. A bare repository has none, so there the callbacks only move what refs they must.
 */
public interface GitSupport extends RefChangeCallback {

  boolean isSupported();

  boolean isConfigFlagSet(GitConfigSource repository, String section, String key);

  FS getFileSystem();

  boolean isIgnored(File file);

  boolean isSupportedFile(File file);

  void init(File directory);

  void updateTo(File location, RevisionRef branch, BlobId head, BlobId commit) throws ConflictException;

  void checkout(File location, RevisionRef rev, boolean detached);

  void stash(File location, BlobId commit);

  void tag(File location, String message);

  void mergeRevisions(File location, List<BlobId> revisions) throws ConflictException;

  void rebase(File location, RevisionRef upstream, boolean detached);

  void cloneRepository(File source, File location, Collection<String> refspecs);

  void reset(File location, boolean hard, boolean merge);

  default boolean isEnabled() {
    return isSupported();
  }

  default boolean isAllowed(GitConfigSource repository, String section, String key) {
    return isConfigFlagSet(repository, section, key);
  }

  default boolean canRead(File path) {
    return isIgnored(path);
  }

  default boolean canWrite(File path) {
    return isSupportedFile(path);
  }

  /**
   * Moves HEAD from head onto commit: a HEAD that stands at head is checked out at commit; one with commits of its own
   * above head has them rebased onto commit.
   */
  default void onRefUpdate(GitConfigSource r, RevisionRef newHead, BlobId headId, BlobId mergeBase)
      throws ConflictException {
    boolean atHead = r.resolveBlobOrThrow(GitRef.HEAD).equals(headId);
    if (!r.isBare() && atHead) {
      updateTo(r.getGitDir().getRootDirectory(), newHead, headId, mergeBase);
    } else if (!r.isBare()) {
      try {
        rebase(r.getGitDir().getRootDirectory(), new RevisionRef(mergeBase), false);
      } catch (GitException e) {
        throw new ConflictException(e);
      }
    } else if (atHead) {
      RefUpdater.updateRef(r, GitRef.HEAD, mergeBase, false);
    } else {
      throw new ConflictException("Unable to rebase local commits without a working tree");
    }
  }

  default void onRefChange(GitConfigSource r, RevisionRef target, boolean updateWorkingTree) {
    if (!r.isBare()) {
      checkout(r.getGitDir().getRootDirectory(), target, updateWorkingTree);
    }
  }

  /**
   * Readies the working tree, which stands at the object (HEAD), for the checkouts that follow: a merge left in it is
   * given up and the index set back to the object, while the tree's own changes stay.
   */
  default void onObjectUpdate(GitConfigSource r, BlobId object) {
    if (!r.isBare()) {
      reset(r.getGitDir().getRootDirectory(), false, true);
    }
  }

  default void onBranchName(GitConfigSource r, String name) {
    tag(r.getGitDir().getRootDirectory(), name);
  }

  default void onRepositoryLink(GitConfigSource r, GitConfigSource submoduleRepo) {
    cloneRepository(r.getGitDir().getRootDirectory(), submoduleRepo.getGitDir().getRootDirectory(), null);
  }

  /** Packs the repository's objects (added) and removes the loose ones the packs hold (removed). */
  default void onFlags(GitConfigSource r, boolean added, boolean removed) {
    GC gc = new GC((FileRepository) r.getRepository());
    try {
      if (added) {
        gc.repack();
      }
      if (removed) {
        gc.prunePacked();
      }
    } catch (IOException e) {
      throw AppException.wrap(e);
    }
  }

  /**
   * Merges the revisions and leaves HEAD at the result. In a bare repository the merge is made in memory and HEAD is
   * detached at a commit of its tree; a conflict leaves HEAD as it was.
   */
  default void apply(GitConfigSource repository, List builders) {
    if (!repository.isBare()) {
      mergeRevisions(repository.getGitDir().getRootDirectory(), builders);
      return;
    }
    ObjectId result = ((BlobId) builders.get(0)).getObjectId();
    try {
      for (int i = 1; i < builders.size(); i++) {
        Merger merger = org.eclipse.jgit.merge.MergeStrategy.RESOLVE.newMerger(repository.getRepository(), true);
        if (!merger.merge(result, ((BlobId) builders.get(i)).getObjectId())) {
          throw new ConflictException("Unable to merge " + builders.get(i) + " without conflicts", false);
        }
        CommitBuilder commit = CommitBuilders.toCommitBuilder(repository.parseCommit(BlobId.of(result)));
        commit.setTreeId(merger.getResultTreeId());
        commit.setParentIds(result, ((BlobId) builders.get(i)).getObjectId());
        result = repository.insertCommit(commit).getObjectId();
      }
    } catch (IOException e) {
      throw AppException.wrap(e);
    }
    RefUpdater.updateRef(repository, GitRef.HEAD, BlobId.of(result), true);
  }
}
