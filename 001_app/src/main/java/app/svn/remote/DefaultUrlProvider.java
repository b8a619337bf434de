package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.UrlProvider;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Keeps each commit's revision in its own message (CommitMapping's last line).
 */
class DefaultUrlProvider implements UrlProvider {

  private final GitConfigSource repository;

  DefaultUrlProvider(GitConfigSource repository) {
    this.repository = repository;
  }

  public CommitMapping lookup(BlobId commit) {
    RevCommit revCommit = repository.parseCommit(commit);
    return CommitMapping.parse(revCommit.getFullMessage());
  }

  public CommitMapping lookupMapping(BlobId commit) {
    return lookup(commit);
  }

  public CommitMapping findMapping(BlobId commit) {
    return lookup(commit);
  }

  public BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping) {
    String text = message == null ? "" : message;
    builder.setMessage(text + (text.endsWith("\n") ? "\n" : "\n\n") + mapping + "\n");
    return repository.insertCommit(builder);
  }
}
