package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;
import app.svn.remote.PendingRevision;

import java.util.List;

/**
 * Whether a revision that only adds or deletes a branch, without changing its content, gets a commit of its own.
 */
public interface MergeStrategy {

  /** The default writes no such commit: the branch points at its copy source. */
  MergeStrategy DEFAULT = new MergeStrategy() {
    public boolean shouldCommit(GitConfigSource session, RemoteAccess remote, Change branch, PendingRevision todo, List<BlobId> parents,
        boolean tag) {
      return false;
    }
  };

  boolean shouldCommit(GitConfigSource session, RemoteAccess remote, Change branch, PendingRevision todo, List<BlobId> parents, boolean tag);
}
