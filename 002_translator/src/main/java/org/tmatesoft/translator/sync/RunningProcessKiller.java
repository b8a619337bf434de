/*
 * Lock-event handler that ends the wait on a busy repository by killing the process named in the
 * pid file and then deleting that file. A locked-repository timeout is passed on to whatever
 * RepositoryLock.timeoutHandler holds.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

final class RunningProcessKiller implements LockEventHandler {

	public void onProcessBusy(File rootDir, DaemonInfo daemonInfo, PidFile pid, TranslatorContext ctx) throws TranslatorException {
		// Invalid daemon info does nothing, so the polling loop retries. A failed kill throws with
		// the pid and the root directory.
		if (daemonInfo.isValid()) {
			if (!ctx.killProcess(daemonInfo.getPid())) {
				throw TranslatorException.create("Unable to kill process (pid = %s) that works with the repository at '%s'.\n\n" +
						"Please, terminate it manually and then repeat the operation.", daemonInfo.getPid(), rootDir);
			} else {
				pid.deletePidFile();
			}
		}
	}

	public void onRepositoryLocked(File rootDir, TranslatorContext ctx) throws TranslatorException {
		RepositoryLock.timeoutHandler.onRepositoryLocked(rootDir, ctx);
	}
}
