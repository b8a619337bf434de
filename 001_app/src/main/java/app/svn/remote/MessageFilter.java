package app.svn.remote;

/**
 * Normalizes a commit message for Subversion: no trailing blank lines.
 */
class MessageFilter {

  private static final MessageFilter INSTANCE = new MessageFilter();

  static MessageFilter getInstance() {
    return INSTANCE;
  }

  String apply(String message) {
    return message.replaceAll("\\s+$", "");
  }
}
