/*
 * Stores ref mappings in the metadata store, in the "mapping" section with one subsection per ref
 * name. Each subsection holds the remote's type and the target ref. Every write or removal saves
 * the store at once. unmap, delete and remove all drop the whole subsection, and putChange records
 * the ref that the branch binding points to.
 */
package app.svn.remote;

import app.rebase.Change;
import app.rebase.GitRef;
import app.rebase.ScmType;

/**
 * Keeps the ref mappings in the metadata, section "mapping", one subsection per ref: the remote and the target ref.
 */
class BranchMapper implements BranchProvider {

  private static final String SECTION = "mapping";

  private final GitConfigSource repository;

  BranchMapper(GitConfigSource repository) {
    this.repository = repository;
  }

  private String get(GitRef ref, String key) {
    return repository.getMetaStore().getValue(SECTION, ref.getName(), key);
  }

  public GitRef getMapping(GitRef ref) {
    String target = get(ref, "target");
    // A ref with no stored target has no mapping, and null is returned.
    return target == null ? null : GitRef.of(target);
  }

  public ScmType getType(GitRef ref) {
    String remote = get(ref, "remote");
    return remote == null ? null : new ScmType(remote);
  }

  public void unmap(GitRef ref) {
    remove(ref);
  }

  public void delete(GitRef ref) {
    remove(ref);
  }

  public void remove(GitRef ref) {
    MetaStore store = repository.getMetaStore();
    // Both keys go with the subsection, so a later getMapping and getType for this ref each return
    // null.
    store.removeSection(SECTION, ref.getName());
    store.save();
  }

  public void putRef(GitRef ref, ScmType remote, GitRef target) {
    MetaStore store = repository.getMetaStore();
    // Two separate sets followed by one save, so the pair reaches storage together.
    store.setValue(SECTION, ref.getName(), "remote", remote.toString());
    store.setValue(SECTION, ref.getName(), "target", target.getName());
    store.save();
  }

  public void putChange(GitRef ref, ScmType remote, Change branch) {
    putRef(ref, remote, branch.getBranch());
  }
}
