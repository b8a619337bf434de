/*
 * Declares one callback for each stage an install reports: configuration, binaries, translation
 * progress per mapping, backup and restore, registration, and how the install ends. InstallCommand
 * calls installStarted first. It then calls reportRegistration on success, installInterrupted on
 * interruption, or installFailed followed by changesRolledBack once its journal has been undone.
 * DEFAULT is a shared listener that ignores every callback.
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
 * Receives the progress of an install; InstallReporter prints it.
 */
public interface InstallListener {

    /**
     * Shared instance to pass when no reporting is wanted.
     */
    InstallListener DEFAULT = new NoOpInstallListener();

    void installStarted();

    void configurationStarted();

    void configurationFinished();

    void configurationMessages(List entries);

    void configFileRead(File configFile);

    void configFileWritten(File configFile);

    void mappingFound(LogLocation logLocation);

    void binariesInstalled(ProductInfo info);

    void binariesUpgraded(ProductInfo oldInfo, ProductInfo newInfo);

    void previousStateCleared(RepositoryState state);

    void translationStarted(LogLocation logLocation, Direction direction, long totalCommits);

    void mappingTranslationStarted(LogLocation logLocation, LocationConfig mapping, File gitRepositoryDir);

    void setTotalRevisions(long totalRevisions);

    void commitTranslated(TranslationEvent commitEvent);

    void progressFinished();

    void repositoryBackedUp(RepositoryBackup repositoryBackup);

    void installFinished(long commitCount, LogLocation logLocation);

    void restoringRepository(RepositoryBackup backup);

    void repositoryNotEmpty(File repositoryDir);

    void fileDeletionFailed(File file);

    void registrationChecked(RegistrationInfo info, Date registrationDate, Date expirationDate);

    void registrationMessages(List registrationEntries);

    void reportRegistration();

    /**
     * These three are the endings other than success: an interrupted install gets no rollback
     * report, while a failed one is followed by changesRolledBack.
     */
    void installInterrupted();

    void installFailed();

    void changesRolledBack();
}
