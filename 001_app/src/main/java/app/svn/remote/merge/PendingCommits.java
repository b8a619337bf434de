/*
 * Collects, in the order they were added, the commits of others that a push fetched on its way,
 * and prints their ids for messages.
 */
package app.svn.remote.merge;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The commits of others that a push fetched on its way.
 */
public class PendingCommits {

  private final List<RevCommit> commits = new ArrayList<RevCommit>();

  public void add(RevCommit commit) {
    commits.add(commit);
  }

  public List<RevCommit> getCommits() {
    return commits;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (RevCommit commit : commits) {
      // Ids are separated by commas, so commits a1 and b2 print as "a1, b2", and an empty list
      // prints as "".
      text.append(text.length() == 0 ? "" : ", ").append(commit.getName());
    }
    return text.toString();
  }
}
