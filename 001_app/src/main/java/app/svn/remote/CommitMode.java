package app.svn.remote;

import app.rebase.Change;
import app.rebase.GitRef;

/**
 * Names the ref that keeps a branch's commit of an earlier revision.
 */
public interface CommitMode {

  /** BRANCH_REF@REVISION, e.g. refs/remotes/svn/branches/x@12. */
  CommitMode DEFAULT = new CommitMode() {
    public GitRef resolveRef(BranchLayout layout, Change branch, long revision) {
      return GitRef.of(branch.getBranch().getName() + "@" + revision);
    }
  };

  GitRef resolveRef(BranchLayout layout, Change branch, long revision);
}
