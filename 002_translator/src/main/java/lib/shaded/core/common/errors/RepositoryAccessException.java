package lib.shaded.core.common.errors;

/**
 * A repository that can't be reached.
 */
public class RepositoryAccessException extends RuntimeException {

    public RepositoryAccessException(String message) {
        super(message);
    }
}
