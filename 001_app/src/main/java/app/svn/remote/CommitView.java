package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.GitRef;
import app.svn.remote.iter.CommitIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A commit seen with what it stands for in Subversion: its first-parent history down to the first commit that
 * stands for a revision (the base), the local commits above it, and the remote and branch of the base.
 */
public class CommitView {

  private final GitConfigSource repository;
  private final BlobId commit;
  private final GitRef ref;
  private List<RevCommit> local;
  private RevCommit base;
  private CommitMapping mapping;
  private RemoteConfig remote;
  private Change branch;

  public CommitView(GitConfigSource repository, BlobId commit) {
    this(repository, commit, null);
  }

  /** The view of a ref's commit: a ref that a remote's binding maps to stands for that branch. */
  public CommitView(GitConfigSource repository, BlobId commit, GitRef ref) {
    this.repository = repository;
    this.commit = commit;
    this.ref = ref;
  }

  /** Walks the first parents back from the commit to the base. */
  public void load() {
    if (local != null) {
      return;
    }
    local = new ArrayList<RevCommit>();
    RevCommit current = repository.parseCommit(commit);
    while (current != null) {
      mapping = repository.getUrlProvider().lookup(BlobId.of(current));
      if (mapping != null) {
        base = current;
        return;
      }
      local.add(current);
      current = current.getParentCount() == 0 ? null : repository.parseCommit(BlobId.of(current.getParent(0)));
    }
  }

  /** Finds the remote and branch that the ref maps to, or else those the base's revision belongs to. */
  public void resolve() {
    load();
    for (Object config : ref == null || remote != null ? Collections.emptyList() : repository.getRemoteRegistry().getRemotes()) {
      Change binding = ((RemoteConfig) config).getRefSpecs().find(ref);
      if (binding != null) {
        remote = (RemoteConfig) config;
        branch = Change.parse(binding.getBranchPath(ref.getName()) + ":" + ref.getName());
      }
    }
    if (mapping != null && remote == null) {
      remote = mapping.selectRemote(repository.getRemoteRegistry().getRemotes());
      branch = remote == null ? null : mapping.resolveChange(remote);
    }
  }

  /** The local commits, newest first. */
  public CommitIterator commits() {
    load();
    final Iterator<RevCommit> commits = local.iterator();
    return new CommitIterator() {
      public boolean hasNext() {
        return commits.hasNext();
      }

      public RevCommit next() {
        return commits.next();
      }
    };
  }

  public boolean hasNoRemote() {
    load();
    return base == null;
  }

  public RevCommit getCommit() {
    load();
    return base;
  }

  public long getRevision() {
    load();
    return mapping == null ? -1 : mapping.getRevision();
  }

  public RemoteConfig getRemoteConfig() {
    resolve();
    return remote;
  }

  public Change getBranch() {
    resolve();
    return branch;
  }
}
