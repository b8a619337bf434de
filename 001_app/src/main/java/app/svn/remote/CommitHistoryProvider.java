package app.svn.remote;

/**
 * Reads the history metadata that fetched commits carry in their messages.
 */
class CommitHistoryProvider implements HistoryProvider {

  private static final CommitHistoryProvider INSTANCE = new CommitHistoryProvider(null);

  CommitHistoryProvider(GitConfigSource repository) {
  }

  static CommitHistoryProvider getInstance() {
    return INSTANCE;
  }

  /** The message without its CommitMapping line. */
  String stripMetadata(String message) {
    int start = message.lastIndexOf("\n" + CommitMapping.PREFIX);
    return start < 0 ? message : message.substring(0, start).replaceAll("\n+$", "\n");
  }
}
