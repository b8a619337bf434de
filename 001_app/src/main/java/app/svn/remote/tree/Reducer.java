/*
 * Collects rules and applies them in the order they were added to each file entry that a
 * FilteredNode passes in. Directories and deleted paths are skipped. The reducer also carries the
 * repository, options, branch and revision that rules read back through its getters.
 */
package app.svn.remote.tree;

import app.rebase.Change;
import app.rebase.SvnRepoContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.tree.filter.Options;
import app.svn.remote.tree.filter.Rule;
import app.svn.remote.tree.filter.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the entries of a branch's tree their Subversion properties, rule after rule, in the order they were added.
 */
public class Reducer {

  private final GitConfigSource repository;
  private final Selection deletions;
  private final Options options;
  private final Change branch;
  private final long revision;
  private final List<Rule> rules = new ArrayList<Rule>();

  public Reducer(GitConfigSource repository, Selection deletions, Options options, Change branch, long revision) {
    this.repository = repository;
    this.deletions = deletions;
    this.options = options;
    this.branch = branch;
    this.revision = revision;
  }

  public void addRule(Rule rule) {
    rules.add(rule);
  }

  public void reduce(String path, SvnRepoContext entry) {
    // Directory entries and paths in the deletion selection receive no properties, so no rule ever
    // sees them.
    if (entry.getConfig().isDirectory() || deletions.contains(path)) {
      return;
    }
    for (Rule rule : rules) {
      // Each rule is given the reducer itself, so it can read the shared repository, options,
      // branch and revision. A later rule runs after an earlier one on the same entry and may
      // overwrite what that rule set.
      rule.apply(this, path, entry);
    }
  }

  public GitConfigSource getRepository() {
    return repository;
  }

  public Options getOptions() {
    return options;
  }

  public Change getBranch() {
    return branch;
  }

  public long getRevision() {
    return revision;
  }
}
