/*
 * Engine error that carries only a message, with no cause.
 */
package app.errors;

public class CloneException extends AppException {

  public CloneException(String message) {
    super(message);
  }
}
