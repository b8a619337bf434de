package app.svn.remote.message;

/**
 * A Git commit message as a Subversion log message, which takes only LF line ends.
 */
public class MessageFormatter {

  public static String format(String message) {
    return message.replace("\r\n", "\n").replace('\r', '\n');
  }
}
