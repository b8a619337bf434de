package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.GitRef;
import app.svn.remote.GitConfigSource;

/**
 * Receives the refs a fetch deletes (consumeRoot) and moves (consumeEntry).
 */
public interface EditorConsumer {

  void consumeRoot(GitConfigSource session, GitRef ref);

  void consumeEntry(GitConfigSource session, GitRef ref, BlobId commit, boolean updateRef);
}
