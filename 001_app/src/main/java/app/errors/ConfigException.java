/*
 * Engine error made from a message, or from a cause keeping its message.
 */
package app.errors;

public class ConfigException extends AppException {

  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(Throwable cause) {
    super(cause);
  }
}
