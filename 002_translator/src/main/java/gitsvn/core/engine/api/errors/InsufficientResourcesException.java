package gitsvn.core.engine.api.errors;

import app.errors.AppException;

/**
 * A translation stopped because the machine ran short of what it needed (memory, disk space).
 */
public class InsufficientResourcesException extends AppException {

    public InsufficientResourcesException(String message, Throwable cause) {
        super(message, cause);
    }
}
