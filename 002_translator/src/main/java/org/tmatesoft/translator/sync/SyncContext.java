package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * One repository as the daemon keeps it in step: its translation repository and log location.
 * The daemon runs one sync thread per name.
 */
public class SyncContext {

    private final TranslationRepository repository;
    private final LogLocation logLocation;

    public static SyncContext create(TranslationRepository repository, LogLocation logLocation) {
        return new SyncContext(repository, logLocation);
    }

    private SyncContext(TranslationRepository repository, LogLocation logLocation) {
        this.repository = repository;
        this.logLocation = logLocation;
    }

    public String getName() {
        return getRepositoryDir().getAbsolutePath();
    }

    public LogLocation getLogLocation() {
        return logLocation;
    }

    public File getRepositoryDir() {
        return repository.getRootDir();
    }

    public TranslationRepository getRepository() {
        return repository;
    }

    /**
     * Translates the revisions and commits that are new on either side.
     */
    public void processRevisions(RevisionListener listener) throws TranslatorException {
        for (GitLocation root : repository.listRoots(logLocation)) {
            root.sync(listener, Releasable.NOOP);
        }
    }
}
