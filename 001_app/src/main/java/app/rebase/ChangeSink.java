/*
 * Callback for branch changes; DEFAULT is one shared NoOpUpdateListener instance.
 */
package app.rebase;

public interface ChangeSink {

  ChangeSink DEFAULT = new NoOpUpdateListener();

  void onChange(ScmType svnRemote, GitRef svnBranch, BlobId logEntry, long oldRevision, boolean added, Change changeItem, long revision, boolean deleted, boolean exists);

}
