package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Moves a directory of an older layout of the repository's files to where it is kept now.
 */
public class Relocator {

    private final TranslationRepository repository;
    private File source;
    private File target;

    public Relocator(TranslationRepository repository) {
        this.repository = repository;
    }

    public void setSource(File source) {
        this.source = source;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * Does nothing when there is no source directory.
     */
    public void execute() throws TranslatorException {
        if (source == null || !source.isDirectory()) {
            return;
        }
        target.getParentFile().mkdirs();
        if (!source.renameTo(target)) {
            throw TranslatorException.create("Failed to move '%s' to '%s' in '%s'.", source, target, repository.getRootDir());
        }
    }
}
