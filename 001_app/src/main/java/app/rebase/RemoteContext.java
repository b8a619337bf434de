/*
 * Bundles a LogRange, a BranchLayout and a RemoteUrl describing one remote; all three are final
 * and returned unchanged by their getters.
 */
package app.rebase;

import app.svn.remote.BranchLayout;

public class RemoteContext {

  private final LogRange repository;
  private final BranchLayout refs;
  private final RemoteUrl settings;

  public RemoteContext(LogRange repository, BranchLayout refs, RemoteUrl settings) {
    this.repository = repository;
    this.refs = refs;
    this.settings = settings;
  }

  public RemoteContext(RemoteUrl repository, BranchLayout refs, RemoteUrl settings) {
    // Derives the LogRange from a RemoteUrl through LogRange.from.
    this.repository = LogRange.from(repository);
    this.refs = refs;
    this.settings = settings;
  }

  public LogRange getRepository() {
    return repository;
  }

  public BranchLayout getRefs() {
    return refs;
  }

  public RemoteUrl getSettings() {
    return settings;
  }
}
