package app.rebase;

import app.svn.remote.GitConfigSource;

import java.util.Collection;
import java.util.HashSet;

/**
 * A rebase journal over a repository: commits that stand for a Subversion revision are never rewritten, so the walk
 * back from the refs stops at them.
 */
public class Journal extends MoveTracker {

  protected final Base base;
  protected final Collection added = new HashSet();

  public Journal(GitConfigSource repository) {
    super();
    this.base = new Base(repository);
  }

  /** Rewrites what lies on target onto branch, starting from the commits of refs. */
  public Journal(GitConfigSource repository, BlobId target, BlobId branch, Collection<BlobId> refs) {
    super(target, branch, refs);
    this.base = new Base(repository);
    for (Object pending : new java.util.ArrayList(this.pending)) {
      if (isTracked((BlobId) pending)) {
        this.pending.remove(pending);
      }
    }
  }

  /** A commit that needs no picking is not queued. */
  public void pushPending(BlobId item) {
    if (!isTracked(item)) {
      super.pushPending(item);
    }
  }

  public boolean isTracked(BlobId commit) {
    return isVisited(commit) || copyFrom.containsKey(commit) || added.contains(commit);
  }

  /** The fetched commits of the repository. */
  protected static class Base {
    private final GitConfigSource repository;

    Base(GitConfigSource repository) {
      this.repository = repository;
    }

    UrlProvider getDelegate() {
      return repository.getUrlProvider();
    }
  }
}
