/*
 * Records that Subversion hooks were installed in a repository; toString names only the repository
 * path and not the context it holds.
 */
package org.tmatesoft.translator.commands.events;

import java.io.File;

import org.tmatesoft.translator.util.TranslatorContext;

/**
 * The Subversion hooks were installed in a repository.
 */
public class HookInstalledEvent {

    private final File repository;
    private final TranslatorContext context;

    public HookInstalledEvent(File repository, TranslatorContext context) {
        this.repository = repository;
        this.context = context;
    }

    @Override
    public String toString() {
        return "hooks installed in " + repository;
    }
}
