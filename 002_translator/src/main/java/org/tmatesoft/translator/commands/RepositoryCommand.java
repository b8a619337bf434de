/*
 * Holds the repository that a command works on; it is fixed at construction and returned by
 * getRepository.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.sync.TranslationRepository;

/**
 * A command that works on one translation repository.
 */
public class RepositoryCommand {

    private final TranslationRepository repository;

    public RepositoryCommand(TranslationRepository repository) {
        this.repository = repository;
    }

    public TranslationRepository getRepository() {
        return repository;
    }
}
