/*
 * Declares the callbacks used to report uninstall progress: Git repositories removed or already
 * removed, skipped repositories, the Subversion outcome and loss of sync. It also provides a
 * shared no-op instance.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.sync.RepositoryLayout;

public interface UninstallListener {

    public final static UninstallListener NO_OP = new NoOpUninstallListener();

    void beginReport();

    void endReport();

    void addRemoved(RepositoryLayout layout);

    void addAlreadyRemoved(RepositoryLayout layout);

    void warnSkipped();

    void reportRemoved();

    void reportSubversionRemoved();

    void reportSubversionAlreadyRemoved();

    void reportOutOfSync();
}
