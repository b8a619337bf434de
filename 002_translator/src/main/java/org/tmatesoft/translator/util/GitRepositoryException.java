package org.tmatesoft.translator.util;

/**
 * A Git repository that can't be used where the translation needs one.
 */
public class GitRepositoryException extends TranslatorException {

    public GitRepositoryException(String message) {
        super(message, null);
    }

    public static GitRepositoryException create(String format, Object... args) {
        return new GitRepositoryException(format(format, args));
    }
}
