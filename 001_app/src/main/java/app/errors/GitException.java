/*
 * Engine error that always pairs a message with the cause it wraps.
 */
package app.errors;

public class GitException extends AppException {

  public GitException(String message, Throwable cause) {
    super(message, cause);
  }
}
