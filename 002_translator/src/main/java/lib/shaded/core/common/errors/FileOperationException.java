package lib.shaded.core.common.errors;

/**
 * A file operation that failed.
 */
public class FileOperationException extends RuntimeException {

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
