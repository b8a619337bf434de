/*
 * Takes an exclusive per-repository lock by polling the daemon pid file and a lock file. It keeps
 * polling until no live process holds the pid file and the lock is obtained. Each pass removes
 * invalid or dead pid entries, and each failed pass sleeps 500 ms. Once the total wait reaches the
 * timeout, the LockEventHandler decides whether to throw or to clear the way. Callers keep the
 * returned RepositoryLock and call release() when done.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.hooks.DaemonConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockFile;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLock {

	/**
	 * Thirty seconds. At 500 ms per failed pass, the handler is first called on the sixtieth pass,
	 * and again on every pass after that because the wait is never reset.
	 */
	private static final long LOCK_TIMEOUT_MS = 30 * 1000;

	public static RepositoryLock acquire(TranslationRepository repository) throws TranslatorException {
		// Uses whatever timeoutHandler holds, which is a TimeoutReporter by default.
		return acquire(repository, timeoutHandler);
	}

	public static RepositoryLock acquire(TranslationRepository repository, LockEventHandler handler) throws TranslatorException {
		return acquire(repository, repository.getMetadata(), handler);
	}

	public static RepositoryLock acquire(TranslationRepository repository, LogLocation metadata, LockEventHandler handler) throws TranslatorException {
		final DaemonConfig daemonConfig = metadata.getDaemonConfig();

		PidFile pidFile = new PidFile(daemonConfig.getPidFile());
		long timeWaiting = 0;

		LockFile lock = null;
		// Poll until no live process owns the pid file and the exclusive lock is obtained
		while (lock == null) {
			DaemonInfo daemonInfo = pidFile.readDaemonInfo();
			// A pid entry is removed unless it is valid and its process is alive, so only a live
			// owner keeps the loop in the waiting branch.
			if (daemonInfo.isValid()) {
				if (!repository.getCleaner().isAlive(daemonInfo.getPid())) {
					pidFile.deletePidFile();
				}
			} else {
				pidFile.deletePidFile();
			}

			if (pidFile.isPidFileReadable()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					ErrorLogger.getInstance().log(e);
					Thread.currentThread().interrupt();
					throw TranslatorException.wrap(e);
				}
				timeWaiting += 500;

				if (timeWaiting >= LOCK_TIMEOUT_MS) {
					handler.onProcessBusy(repository.getRootDir(), daemonInfo, pidFile, repository.getCleaner());
				}
			} else {
				lock = pidFile.openLock();
				// The pid file may reappear after the lock is opened. Then the lock is given back
				// and the pass counts as failed.
				if (lock != null && pidFile.isPidFileReadable()) {
					if (!lock.release()) {
						ErrorLogger.getInstance().warn("Failed to release exclusive lock");
					}
					lock = null;
				}

				if (lock == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ErrorLogger.getInstance().log(e);
						Thread.currentThread().interrupt();
						throw TranslatorException.wrap(e);
					}
					timeWaiting += 500;

					if (timeWaiting >= LOCK_TIMEOUT_MS) {
						handler.onRepositoryLocked(repository.getRootDir(), repository.getCleaner());
					}
				}
			}
		}

		return new RepositoryLock(lock);
	}

	public static LockEventHandler timeoutHandler = new TimeoutReporter();
	public static LockEventHandler killHandler = new RunningProcessKiller();

	private final LockFile lock;

	private RepositoryLock(LockFile lock) {
		this.lock = lock;
	}

	/**
	 * Returns false and logs a warning when the lock file could not be released.
	 */
	public boolean release() {
		boolean unlocked = lock.release();
		if (!unlocked) {
			ErrorLogger.getInstance().warn("Failed to release exclusive lock");
		}
		return unlocked;
	}

}
