/*
 * Forwards both lock events to RepositoryLock's shared timeout handler. Any TranslatorException it
 * throws is rewrapped as a UserHookException carrying the same message.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserHookException;

class ProcessingErrorWrapper implements LockEventHandler {

    final RepositoryInstaller owner;

    ProcessingErrorWrapper(RepositoryInstaller owner) {
        this.owner = owner;
    }

    /**
     * Behaves like the timeout handler, except for the exception type callers see.
     */
    public void onProcessBusy(File lockDir, DaemonInfo daemon, PidFile pid, TranslatorContext reporter) throws TranslatorException {
        try {
            RepositoryLock.timeoutHandler.onProcessBusy(lockDir, daemon, pid, reporter);
        } catch (TranslatorException e) {
            throw UserHookException.wrap(e, e.getMessage());
        }
    }

    public void onRepositoryLocked(File lockDir, TranslatorContext reporter) throws TranslatorException {
        try {
            RepositoryLock.timeoutHandler.onRepositoryLocked(lockDir, reporter);
        } catch (TranslatorException e) {
            throw UserHookException.wrap(e, e.getMessage());
        }
    }
}
