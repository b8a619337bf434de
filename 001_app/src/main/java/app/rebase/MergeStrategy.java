package app.rebase;

import app.svn.remote.GitConfigSource;

import java.util.List;

/**
 * Applies rebuilt merge commits (the merge-info commit first, then each rebuilt parent) to the repository.
 */
public interface MergeStrategy {

  void apply(GitConfigSource repository, List builders);
}
