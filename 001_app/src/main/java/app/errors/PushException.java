/*
 * Engine error that carries only a message, with no cause.
 */
package app.errors;

public class PushException extends AppException {

  public PushException(String message) {
    super(message);
  }
}
