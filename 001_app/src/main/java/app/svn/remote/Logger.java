/*
 * Wraps the java.util.logging logger named "app" in one shared instance, returned by get,
 * getInstance and getLogger. Instance methods log at a chosen level, with debug mapping to FINE,
 * while the static trace and log methods go to FINEST. The check family throws
 * IllegalStateException through fail, and checkArgument and checkAtLeast throw
 * IllegalArgumentException. The requireNonNull family throws NullPointerException and otherwise
 * returns the value it checked.
 */
package app.svn.remote;

import java.util.logging.Level;

/**
 * The engine's log (over java.util.logging) and the checks its code states about its own state.
 */
public final class Logger {

  private static final Logger INSTANCE = new Logger(java.util.logging.Logger.getLogger("app"));

  private final java.util.logging.Logger log;

  private Logger(java.util.logging.Logger log) {
    this.log = log;
  }

  public static Logger get() {
    return INSTANCE;
  }

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger() {
    return INSTANCE;
  }

  public void info(String message) {
    log.info(message);
  }

  public void debug(String message) {
    log.fine(message);
  }

  public void warn(String message, Throwable cause) {
    log.log(Level.WARNING, message, cause);
  }

  public void error(String message, Throwable cause) {
    log.log(Level.SEVERE, message, cause);
  }

  public static void warn(String message) {
    INSTANCE.log.warning(message);
  }

  public static void error(String message) {
    INSTANCE.log.severe(message);
  }

  /**
   * String.valueOf turns a null value into "null" instead of failing.
   */
  public static void trace(Object value) {
    INSTANCE.log.finest(String.valueOf(value));
  }

  public static void log(Object value) {
    trace(value);
  }

  public static void fail(String message) {
    throw new IllegalStateException(message);
  }

  public static void check(boolean condition) {
    check(condition, "Check failed");
  }

  public static void check(boolean condition, String message) {
    if (!condition) {
      fail(message);
    }
  }

  public static Object check(Object value) {
    return requireNonNull(value);
  }

  public static void checkState(boolean condition) {
    check(condition);
  }

  public static void require(boolean condition) {
    check(condition);
  }

  public static void assertTrue(boolean condition) {
    check(condition);
  }

  public static void checkArgument(boolean condition) {
    checkArgument(condition, "Illegal argument");
  }

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  public static void assertEquals(long expected, long actual) {
    // For example, assertEquals(3, 4) throws an IllegalStateException with the message "Expected
    // 3, got 4".
    check(expected == actual, "Expected " + expected + ", got " + actual);
  }

  public static void checkEquals(long expected, long actual) {
    assertEquals(expected, actual);
  }

  public static void checkSameSize(int size1, int size2) {
    // The ints widen to long, so this is the same equality check under a size-specific name.
    assertEquals(size1, size2);
  }

  public static void checkAtLeast(long min, long value) {
    // The minimum comes first: checkAtLeast(5, 3) throws "3 is less than 5", while checkAtLeast(5,
    // 5) passes.
    checkArgument(value >= min, value + " is less than " + min);
  }

  public static <T> T requireNonNull(T value) {
    if (value == null) {
      throw new NullPointerException();
    }
    return value;
  }

  public static Object requireNotNull(Object value) {
    return requireNonNull(value);
  }

  public static Object checkNotNull(Object value) {
    return requireNonNull(value);
  }

  public static Object checkNotNull(Object value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }

  /** Checks that a piece of state is not set yet: its value is still null. */
  public static Object checkStateNotNull(Object value) {
    // Unlike check(Object), this passes only for null, so it always returns null. A value that is
    // already set fails, with its text in the message.
    check(value == null, "Already set: " + value);
    return value;
  }

  public static void assertNotNull(Object value) {
    requireNonNull(value);
  }

  public static <T> T ensure(T value) {
    return requireNonNull(value);
  }
}
