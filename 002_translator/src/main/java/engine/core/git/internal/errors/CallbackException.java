package engine.core.git.internal.errors;

/**
 * Thrown out of a LogCallback to stop the sync.
 */
public class CallbackException extends RuntimeException {

    public CallbackException(String message) {
        super(message);
    }
}
