package app.rebase;

/**
 * What became of one branch: its remote, the ref it maps to, whether a commit is made for it, whether it was
 * deleted and still exists, and its revision (null when not kept).
 */
final class RefEntry {

  final ScmType remote;
  final GitRef target;
  final boolean commit;
  final boolean deleted;
  final boolean exists;
  final Long revision;

  RefEntry(ScmType remote, GitRef target, boolean commit, boolean deleted, boolean exists, Long revision) {
    this.remote = remote;
    this.target = target;
    this.commit = commit;
    this.deleted = deleted;
    this.exists = exists;
    this.revision = revision;
  }
}
