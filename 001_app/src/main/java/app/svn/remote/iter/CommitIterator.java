package app.svn.remote.iter;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Commits of a history, newest first.
 */
public interface CommitIterator {

  boolean hasNext();

  RevCommit next();
}
