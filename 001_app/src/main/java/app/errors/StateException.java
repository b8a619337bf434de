/*
 * Engine error that pairs a message with the cause it wraps.
 */
package app.errors;

public class StateException extends AppException {

  public StateException(String message, Throwable cause) {
    super(message, cause);
  }
}
