/*
 * Fixed progress messages, each holding a MessageFormat pattern whose single placeholder {0} takes
 * a path or name. Constants are compared by identity. Pairs with the same text, such as
 * ADDING_FILE and ADDING_FILE_2, are therefore distinct objects, even though toString returns the
 * same string for both. The constructor is protected, so only this class, its package or
 * subclasses can add messages.
 */
package app.rebase;

import java.text.MessageFormat;

public class ProgressMessage {
  public static final ProgressMessage OPENING_DIRECTORY = new ProgressMessage("Opening directory {0}");
  public static final ProgressMessage SENDING_PROPERTIES = new ProgressMessage("Sending properties for {0}");
  public static final ProgressMessage OPENING_FILE = new ProgressMessage("Opening file {0}");
  public static final ProgressMessage SENDING_PROPERTIES_2 = new ProgressMessage("Sending properties for {0}");
  public static final ProgressMessage ADDING_DIRECTORY = new ProgressMessage("Adding directory {0}");
  public static final ProgressMessage DELETING_DIRECTORY = new ProgressMessage("Deleting directory {0}");
  public static final ProgressMessage DELETING_FILE = new ProgressMessage("Deleting file {0}");
  public static final ProgressMessage ADDING_FILE = new ProgressMessage("Adding file {0}");
  public static final ProgressMessage SENDING_DELTA = new ProgressMessage("Sending delta for {0}");
  /**
   * Has no {0}, so format ignores its argument for this message.
   */
  public static final ProgressMessage REVISION_COMMITTED = new ProgressMessage("Revision committed");
  /**
   * Unlike the others, the placeholder comes first. For example, format("a.txt") gives "a.txt
   * deleted".
   */
  public static final ProgressMessage FILE_DELETED = new ProgressMessage("{0} deleted");
  public static final ProgressMessage ADDING_DIRECTORY_2 = new ProgressMessage("Adding directory {0}");
  public static final ProgressMessage OPENING_DIRECTORY_2 = new ProgressMessage("Opening directory {0}");
  public static final ProgressMessage ADDING_FILE_2 = new ProgressMessage("Adding file {0}");
  public static final ProgressMessage OPENING_FILE_2 = new ProgressMessage("Opening file {0}");
  public static final ProgressMessage CHANGING_PROPERTIES = new ProgressMessage("Changing properties of {0}");
  public static final ProgressMessage CHANGING_PROPERTIES_2 = new ProgressMessage("Changing properties of {0}");
  public static final ProgressMessage RECEIVING_DELTA = new ProgressMessage("Receiving delta for {0}");

  private final String text;

  protected ProgressMessage(String value) {
    this.text = value;
  }

  @Override
  public String toString() {
    // Returns the raw pattern with {0} left in place; use format to substitute an argument.
    return text;
  }

  /**
   * Builds a new MessageFormat on each call. For example, OPENING_FILE.format("a.txt") gives
   * "Opening file a.txt". A null argument is printed as "null".
   */
  public String format(String arg1) {
    return new MessageFormat(text).format(new Object[]{arg1});
  }
}
