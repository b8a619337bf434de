/*
 * Base for commands that run inside the daemon process. A subclass reaches the daemon through the
 * DaemonCommandContext it was built with. It opens the translation repository for locking and
 * hands its work to the SyncThread the daemon keeps for each sync.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.AbstractProcessContext;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.sync.TranslationRepository;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class DaemonCommand extends AbstractProcessContext {

    protected DaemonCommand(DaemonCommandContext daemon, Command command) {
        super(daemon, command);
    }

    /**
     * Opens a new TranslationRepository from the current config and context on each call, so
     * nothing is cached between calls.
     */
    final TranslationRepository getLockManager() {
        return TranslationRepository.open(getConfig(), getContext());
    }

    /**
     * Returns null when no version file is found in the log location, and also when the lookup
     * throws; in the second case the error is only logged.
     */
    public VersionFetcher getVersionFetcher() {
        try {
            File versionFile = getLogLocation().findLatestVersion(ProductInfo.getInstance().getProductName());
            return versionFile == null ? null : new VersionFetcher(versionFile);
        } catch (TranslatorException ex) {
            ErrorLogger.getLogger().error(ex);
            return null;
        }
    }

    protected DaemonServer getDaemon() {
        return ((DaemonCommandContext) getEnvironment()).getDaemon();
    }

    protected SyncThread getSyncQueue(SyncContext sync) {
        return getDaemon().getSyncQueue(sync);
    }

}
