/*
 * Engine error made from a message, or from a cause and its message.
 */
package app.errors;

public class ChecksumException extends AppException {

  public ChecksumException(String message) {
    super(message);
  }

  public ChecksumException(Throwable cause) {
    super(cause);
  }
}
