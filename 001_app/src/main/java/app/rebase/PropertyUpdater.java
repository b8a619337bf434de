package app.rebase;

import app.errors.AppException;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RevisionRef;

import lombok.SneakyThrows;

/**
 * Puts a submodule's HEAD, detached, on the commit that an svn branch had at a revision (-1: its latest), and has the
 * callback check it out; forced, the work tree is overwritten.
 */
public class PropertyUpdater extends BaseStep {

  private final RefChangeCallback callback;
  private Change change;
  private long revision = -1;
  private boolean force;

  public PropertyUpdater(GitConfigSource repository, RefChangeCallback callback) {
    super(repository);
    this.callback = callback;
  }

  public void setForce(boolean force) {
    this.force = force;
  }

  public void applyChange(Change change, long revision) {
    this.change = change;
    this.revision = revision;
  }

  @Override
  protected void prepare() {
  }

  @Override
  @SneakyThrows
  protected void run(FetchReporter reporter) {
    GitRef ref = change.getBranch();
    BlobId commit = repository.resolveBlob(ref);
    for (Object remote : repository.getRemoteRegistry().getRemotes()) {
      if (revision != -1 && ((RemoteConfig) remote).getRefSpecs().find(ref) != null) {
        commit = repository.createRemote((RemoteConfig) remote).getSvnRevision(ref).getBlobAt(revision);
      }
    }
    if (commit == null) {
      throw new AppException("No commit of " + change.getPath() + (revision == -1 ? "" : " at r" + revision) + " in "
          + repository.getGitDir().getPath());
    }
    callback.onRefChange(repository, new RevisionRef(commit), force);
    RefUpdater.updateRef(repository, GitRef.HEAD, commit, true);
  }
}
