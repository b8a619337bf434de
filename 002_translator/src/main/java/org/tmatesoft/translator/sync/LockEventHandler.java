package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * What RepositoryLock does when it has waited too long: for a live daemon that keeps the pid file,
 * or for a lock that another process holds.
 */
public interface LockEventHandler {

    void onProcessBusy(File rootDir, DaemonInfo daemonInfo, PidFile pid, TranslatorContext ctx) throws TranslatorException;

    void onRepositoryLocked(File rootDir, TranslatorContext ctx) throws TranslatorException;
}
