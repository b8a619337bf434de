package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.UrlProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Keeps each commit's revision in its own message (CommitMapping's last line).
 */
class DefaultUrlProvider implements UrlProvider {

  private final GitConfigSource repository;
  private final Map<BlobId, CommitMapping> recorded = new HashMap<BlobId, CommitMapping>();

  DefaultUrlProvider(GitConfigSource repository) {
    this.repository = repository;
  }

  public CommitMapping lookup(BlobId commit) {
    if (recorded.containsKey(commit)) {
      return recorded.get(commit);
    }
    RevCommit revCommit = repository.parseCommit(commit);
    return CommitMapping.parse(revCommit.getFullMessage());
  }

  public CommitMapping lookupMapping(BlobId commit) {
    return lookup(commit);
  }

  public CommitMapping findMapping(BlobId commit) {
    return lookup(commit);
  }

  public void put(BlobId commit, CommitMapping mapping) {
    recorded.put(commit, mapping);
  }

  public void record(String uuid, String refName, long revision, BlobId commit) {
    new SvnRevisionInfo(repository, uuid, refName).addCommit(commit, revision);
  }

  public BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping) {
    String text = message == null ? "" : message;
    builder.setMessage(text + (text.endsWith("\n") ? "\n" : "\n\n") + mapping + "\n");
    return repository.insertCommit(builder);
  }
}
