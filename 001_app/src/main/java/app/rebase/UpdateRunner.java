package app.rebase;

import app.svn.remote.CommitMapping;
import app.svn.remote.RemoteLocation;
import app.svn.remote.GitConfigSource;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Where a repository's HEAD stands against its svn-remote: down HEAD's first parents to the first commit that
 * stands for a revision, it tells the listener the remote, the branch's ref, HEAD, the count of local commits above
 * that commit, the branch and the revision. Read-only, it changes nothing; with no such commit it tells nothing.
 */
public class UpdateRunner extends BaseStep {

  private ChangeSink listener = ChangeSink.DEFAULT;
  private boolean readOnly;
  private boolean autoCommit;

  public UpdateRunner(GitConfigSource repository) {
    super(repository);
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  public void setListener(ChangeSink listener) {
    this.listener = listener;
  }

  @Override
  protected void prepare() {
  }

  @Override
  protected void run(FetchReporter reporter) {
    BlobId head = repository.resolveBlob(GitRef.HEAD);
    long local = 0;
    for (BlobId commit = head; commit != null; local++) {
      CommitMapping mapping = repository.getUrlProvider().findMapping(commit);
      RemoteLocation location = mapping == null ? null : repository.findRemoteBy(mapping);
      if (location != null) {
        Change branch = location.getChange();
        listener.onChange(location.getRemote().getRemoteName(), branch.getBranch(), head, local, false, branch,
            mapping.getRevision(), false, false);
        return;
      }
      RevCommit parsed = repository.parseCommit(commit);
      commit = parsed.getParentCount() == 0 ? null : BlobId.of(parsed.getParent(0));
    }
  }
}
