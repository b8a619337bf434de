package app.svn.remote;

import app.rebase.Change;
import app.rebase.GitRef;
import app.rebase.RemoteUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The branch bindings of an svn-remote: fetch (the trunk), branches, tags and additional bindings.
 */
public class BranchLayout {

  public static final BranchLayout DEFAULT = new BranchLayout(Change.parse("trunk:refs/remotes/svn/trunk"),
      Change.parse("branches/*:refs/remotes/svn/branches/*"), Change.parse("tags/*:refs/remote-tags/svn/tags/*"));
  public static final BranchLayout EMPTY = new BranchLayout(null, null, null);

  private final Change fetch;
  private final Change branches;
  private final Change tags;
  private final Collection additional;

  public BranchLayout(Change fetch, Change branches, Change tags) {
    this(fetch, branches, tags, null);
  }

  public BranchLayout(Change fetch, Change branches, Change tags, Collection additional) {
    this.fetch = fetch;
    this.branches = branches;
    this.tags = tags;
    this.additional = additional == null ? Collections.emptyList() : additional;
  }

  public Change getFetch() {
    return fetch;
  }

  public Change getBranch() {
    return fetch;
  }

  public Change getBranches() {
    return branches;
  }

  public Change getTags() {
    return tags;
  }

  public Collection getAdditional() {
    return additional;
  }

  /** Every binding, the fetch one first. */
  public Collection getAllBranches() {
    Collection<Object> all = new ArrayList<Object>();
    for (Change change : new Change[] {fetch, branches, tags}) {
      if (change != null) {
        all.add(change);
      }
    }
    all.addAll(additional);
    return all;
  }

  /** The concrete binding of the branch that holds the path (relative to the remote URL), or null. */
  public Change findChange(String path) {
    for (Object binding : getAllBranches()) {
      Change change = ((Change) binding).matchBranch(path);
      if (change != null) {
        return change;
      }
    }
    return null;
  }

  /** Whether each binding of inner, under innerUrl, is one of outer's under outerUrl: the same URL and ref. */
  public static boolean covers(RemoteUrl outerUrl, BranchLayout outer, RemoteUrl innerUrl, BranchLayout inner) {
    for (Object binding : inner.getAllBranches()) {
      boolean found = false;
      for (Object candidate : outer.getAllBranches()) {
        found |= outerUrl.appendPath(((Change) candidate).getPath()).equals(innerUrl.appendPath(((Change) binding).getPath()))
            && ((Change) candidate).getBranch().equals(((Change) binding).getBranch());
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /** The binding that maps to the ref, or null. */
  public Change find(GitRef ref) {
    for (Object binding : getAllBranches()) {
      if (((Change) binding).getBranchPath(ref.getName()) != null) {
        return (Change) binding;
      }
    }
    return null;
  }
}
