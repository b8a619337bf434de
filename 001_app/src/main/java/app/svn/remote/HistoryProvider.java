package app.svn.remote;

/**
 * The history of a repository's fetched commits.
 */
public interface HistoryProvider {
}
