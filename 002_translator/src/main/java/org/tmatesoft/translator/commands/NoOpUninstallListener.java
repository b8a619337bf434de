/*
 * Gives every UninstallListener callback an empty body, for an uninstall whose removed, skipped
 * and out-of-sync outcomes need no report.
 */
package org.tmatesoft.translator.commands;

import org.tmatesoft.translator.sync.RepositoryLayout;

/**
 * An UninstallListener that reports nothing.
 */
class NoOpUninstallListener implements UninstallListener {

    public void beginReport() {
    }

    public void endReport() {
    }

    public void addRemoved(RepositoryLayout layout) {
    }

    public void addAlreadyRemoved(RepositoryLayout layout) {
    }

    public void warnSkipped() {
    }

    public void reportRemoved() {
    }

    public void reportSubversionRemoved() {
    }

    public void reportSubversionAlreadyRemoved() {
    }

    public void reportOutOfSync() {
    }
}
