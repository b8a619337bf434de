/*
 * Carries the repository directory with the error; the message is the format filled in with args.
 */
package org.tmatesoft.translator.util;

import java.io.File;

/**
 * A repository whose configuration is invalid.
 */
public class InvalidRepositoryException extends TranslatorException {

    private final File repository;

    public InvalidRepositoryException(File repository, String format, Object... args) {
        super(format(format, args), null);
        this.repository = repository;
    }

    public File getRepository() {
        return repository;
    }
}
