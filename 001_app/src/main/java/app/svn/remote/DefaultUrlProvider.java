package app.svn.remote;

import app.rebase.BlobId;
import app.rebase.RevisionEntry;
import app.rebase.RevisionRange;
import app.rebase.UrlProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

  public List<RevisionEntry> listRevisions(String uuid, String refName, RevisionRange range) {
    SvnRevisionInfo map = new SvnRevisionInfo(repository, uuid, refName);
    List<RevisionEntry> result = new ArrayList<RevisionEntry>();
    for (long revision = map.getFirstRevision(); revision >= 0 && revision <= map.getLastRevision(); revision++) {
      BlobId commit = map.getCommit(revision);
      if (commit != null && range.includes(revision)) {
        result.add(new RevisionEntry(revision, commit));
      }
    }
    return result;
  }

  public void addRevision(String uuid, String refName, long revision, BlobId commit) {
    record(uuid, refName, revision, commit);
  }

  public void removeRevisions(String uuid, String refName) {
    new SvnRevisionInfo(repository, uuid, refName).clear();
  }

  public BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping) {
    String text = message == null ? "" : message;
    builder.setMessage(text + (text.endsWith("\n") ? "\n" : "\n\n") + mapping + "\n");
    return repository.insertCommit(builder);
  }
}
