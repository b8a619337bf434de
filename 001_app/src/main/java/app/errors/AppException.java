package app.errors;

/**
 * The engine's one exception family: unchecked, so it passes through the steps and callbacks that declare nothing.
 */
public class AppException extends RuntimeException {

  public AppException(String message) {
    super(message);
  }

  public AppException(String message, Throwable cause) {
    super(message, cause);
  }

  public AppException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  public static AppException wrap(Throwable cause) {
    return cause instanceof AppException ? (AppException) cause : new AppException(cause);
  }
}
