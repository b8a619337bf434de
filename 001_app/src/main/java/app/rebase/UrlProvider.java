package app.rebase;

import app.svn.remote.CommitMapping;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;

/**
 * The revision each fetched commit stands for.
 */
public interface UrlProvider {

  /** The mapping of a commit, or null when it does not stand for a Subversion revision. */
  CommitMapping lookup(BlobId commit);

  CommitMapping lookupMapping(BlobId commit);

  CommitMapping findMapping(BlobId commit);

  default CommitMapping find(BlobId commit) {
    return lookup(commit);
  }

  /** Records that a commit, whose message does not say so, stands for the mapping's revision. */
  void put(BlobId commit, CommitMapping mapping);

  /** Adds the commit to the revision map of the ref. */
  void record(String uuid, String refName, long revision, BlobId commit);

  /** The revisions of the ref's map that the range includes, in revision order. */
  List<RevisionEntry> listRevisions(String uuid, String refName, RevisionRange range);

  void addRevision(String uuid, String refName, long revision, BlobId commit);

  /** Empties the revision map of the ref. */
  void removeRevisions(String uuid, String refName);

  /** Inserts the commit with the message, recording that it stands for the mapping's revision. */
  BlobId insertCommit(CommitBuilder builder, String message, CommitMapping mapping);
}
