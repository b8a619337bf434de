package app.svn.remote.tree;

import app.rebase.AllowPolicy;
import app.rebase.DefaultRepository;
import app.rebase.EntryType;
import app.rebase.RefChange;
import app.rebase.RefChangeListener;
import app.rebase.SvnRepoContext;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Walks several trees side by side, path by path in name order. The policy decides which paths are visited
 * (allows) and whether a directory's entries are walked (denies). A strict walk shows its visitors only the paths
 * the policy allows; otherwise they see every path of the directories walked.
 */
public class Walker {

  protected final List<Node> nodes = new ArrayList<Node>();
  private final List<RefChangeListener> visitors = new ArrayList<RefChangeListener>();
  private AllowPolicy policy = AllowPolicy.ALLOW_ALL;
  private boolean strict;

  public List<Node> getNodes() {
    return nodes;
  }

  public void addNode(Node node) {
    nodes.add(node);
  }

  public void setPolicy(AllowPolicy policy) {
    this.policy = policy;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void addVisitor(RefChangeListener visitor) {
    visitors.add(visitor);
  }

  /** Readies the walker before its trees are added. */
  public void prepare() {
    nodes.clear();
  }

  public void walk() {
    walk("", new SvnRepoContext[nodes.size()]);
  }

  private void walk(String dir, SvnRepoContext[] parents) {
    TreeMap<String, SvnRepoContext[]> children = new TreeMap<String, SvnRepoContext[]>();
    for (int i = 0; i < nodes.size(); i++) {
      if (dir.isEmpty() || parents[i].getConfig() == EntryType.TREE) {
        for (SvnRepoContext entry : nodes.get(i).list(dir.isEmpty() ? null : parents[i])) {
          String name = entry.getPath().substring(entry.getPath().lastIndexOf('/') + 1);
          String path = dir.isEmpty() ? name : dir + "/" + name;
          if (!children.containsKey(path)) {
            children.put(path, new SvnRepoContext[nodes.size()]);
          }
          children.get(path)[i] = entry;
        }
      }
    }
    for (String path : children.keySet()) {
      SvnRepoContext[] entries = children.get(path);
      for (int i = 0; i < entries.length; i++) {
        entries[i] = entries[i] != null ? entries[i] : entryAt(i, path);
      }
      RefChange change = new RefChange(path, entries);
      boolean allowed = policy.allows(change);
      if (!allowed && strict) {
        continue;
      }
      for (RefChangeListener visitor : visitors) {
        visitor.onBegin(change);
      }
      if (allowed && policy.denies(change)) {
        walk(path, entries);
      }
      for (RefChangeListener visitor : visitors) {
        visitor.onEnd(change);
      }
    }
  }

  /** The entry that tree index has at a path its directory listing lacks: a missing one. */
  protected SvnRepoContext entryAt(int index, String path) {
    DefaultRepository missing = new DefaultRepository();
    missing.setName(path);
    return missing;
  }
}
