package core.shared.common.lib.error;

import app.errors.AppException;

/**
 * A file that cannot be opened.
 */
public class FileAccessException extends AppException {

    public FileAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
