/*
 * Collects the branches a revision touches, one state per branch path. States are created on first
 * request and sorted by path.
 */
package app.svn.remote;

import app.rebase.Change;

import java.util.Collection;
import java.util.TreeMap;

/**
 * The branches a revision touches, by branch path.
 */
public class BranchStates {

  private final TreeMap<String, BranchState> states = new TreeMap<String, BranchState>();

  public BranchState find(String branchPath) {
    return states.get(branchPath);
  }

  public Collection<BranchState> getAll() {
    // A TreeMap view, so iteration runs in branch path order and reflects states added later.
    return states.values();
  }

  public BranchState get(Change branch) {
    // The first request for a branch creates its state; later requests by the same name return
    // that state, even for a different Change object.
    if (!states.containsKey(branch.getName())) {
      states.put(branch.getName(), new BranchState(branch));
    }
    return states.get(branch.getName());
  }
}
