/*
 * Implements every InstallListener callback with an empty body, so an install can run with no
 * progress output at all. InstallListener.DEFAULT is the shared instance. Since the class is
 * package-private, code outside this package reaches it only through that constant.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.registration.RegistrationInfo;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.RepositoryBackup;
import org.tmatesoft.translator.sync.TranslationEvent;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.RepositoryState;

/**
 * An InstallListener that reports nothing.
 */
class NoOpInstallListener implements InstallListener {

    /**
     * Every method here is empty. Because the class is not abstract, any callback added to
     * InstallListener must be added here too or this class no longer compiles.
     */
    public void installStarted() {
    }

    public void configurationStarted() {
    }

    public void configurationFinished() {
    }

    public void configurationMessages(List entries) {
    }

    public void configFileRead(File configFile) {
    }

    public void configFileWritten(File configFile) {
    }

    public void mappingFound(LogLocation logLocation) {
    }

    public void binariesInstalled(ProductInfo info) {
    }

    public void binariesUpgraded(ProductInfo oldInfo, ProductInfo newInfo) {
    }

    public void previousStateCleared(RepositoryState state) {
    }

    public void translationStarted(LogLocation logLocation, Direction direction, long totalCommits) {
    }

    public void mappingTranslationStarted(LogLocation logLocation, LocationConfig mapping, File gitRepositoryDir) {
    }

    public void setTotalRevisions(long totalRevisions) {
    }

    /**
     * Per-commit events are dropped, so a translation run with this listener shows no progress.
     */
    public void commitTranslated(TranslationEvent commitEvent) {
    }

    public void progressFinished() {
    }

    public void repositoryBackedUp(RepositoryBackup repositoryBackup) {
    }

    public void installFinished(long commitCount, LogLocation logLocation) {
    }

    public void restoringRepository(RepositoryBackup backup) {
    }

    public void repositoryNotEmpty(File repositoryDir) {
    }

    public void fileDeletionFailed(File file) {
    }

    public void registrationChecked(RegistrationInfo info, Date registrationDate, Date expirationDate) {
    }

    public void registrationMessages(List registrationEntries) {
    }

    public void reportRegistration() {
    }

    /**
     * The interruption, failure and rollback endings print nothing here; the exception that
     * InstallCommand rethrows still carries the failure.
     */
    public void installInterrupted() {
    }

    public void installFailed() {
    }

    public void changesRolledBack() {
    }
}
