/*
 * Unchecked engine error with the fixed message "Aborted" and no cause.
 */
package app.errors;

public class AbortException extends AppException {

  public AbortException() {
    super("Aborted");
  }
}
