package app.svn.merge;

/**
 * An editor that writes into a Git repository.
 */
public interface RepositoryProvider {
}
