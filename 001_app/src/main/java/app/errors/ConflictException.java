/*
 * Engine error for a conflict that carries a fatal flag, which callers read through isFatal.
 */
package app.errors;

public class ConflictException extends AppException {

  private final boolean fatal;

  /**
   * Constructors given no flag count the conflict as fatal.
   */
  public ConflictException(String message) {
    this(message, true);
  }

  public ConflictException(String message, boolean fatal) {
    super(message);
    this.fatal = fatal;
  }

  public ConflictException(Throwable cause) {
    this(cause, true);
  }

  public ConflictException(Throwable cause, boolean fatal) {
    super(cause);
    this.fatal = fatal;
  }

  public boolean isFatal() {
    return fatal;
  }
}
