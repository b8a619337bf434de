/*
 * Records each branch change it receives as a RefEntry in a caller-supplied map keyed by branch.
 * The target name comes from the repository mapping or, failing that, from the change item.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;

import java.util.Map;

final class ChangeCollector implements ChangeSink {

  final GitConfigSource repository;
  final Map entries;

  ChangeCollector(GitConfigSource repository, Map entries) {
    this.repository = repository;
    this.entries = entries;
  }

  @Override
  public void onChange(ScmType svnRemote, GitRef svnBranch, BlobId logEntry,
      long oldRevision, boolean added, Change changeItem, long revision, boolean deleted, boolean exists)  {

    GitRef targetName = null;

    if (added && deleted) {
      targetName = repository.getMapping(svnBranch);
    }

    if (targetName == null) {
      targetName = changeItem != null ? changeItem.getBranch() : null;
    }

    // A tag counts as a commit only when oldRevision is 0.
    boolean commit = svnBranch.isBranch()
        || (svnBranch.isTag() && oldRevision == 0L);

    // Every tag entry is stored as deleted and not existing, whatever was passed in.
    if (svnBranch.isTag()) {
      deleted = true;
      exists = false;
    }

    // The revision is kept only when oldRevision is 0; otherwise it is null.
    RefEntry value = new RefEntry(
        svnRemote, targetName, commit, deleted, exists,
        oldRevision == 0L ? new Long(revision) : null);

    // A later change for the same branch replaces the earlier entry.
    entries.put(svnBranch, value);
  }
}
