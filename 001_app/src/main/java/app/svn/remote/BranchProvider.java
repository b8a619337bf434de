/*
 * Records which local ref follows which remote branch and the remote's type, and removes those
 * records.
 */
package app.svn.remote;

import app.rebase.Change;
import app.rebase.GitRef;
import app.rebase.ScmType;

/**
 * Which local refs follow which svn-remote branch.
 */
public interface BranchProvider {

  GitRef getMapping(GitRef ref);

  ScmType getType(GitRef ref);

  void unmap(GitRef ref);

  void delete(GitRef ref);

  void remove(GitRef ref);

  void putRef(GitRef ref, ScmType remote, GitRef target);

  void putChange(GitRef ref, ScmType remote, Change branch);
}
