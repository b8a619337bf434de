/*
 * Lock-event handler that ends any wait by throwing a TranslatorException that tells the user how
 * to proceed. It is the default handler, so lock waits stop after the thirty-second timeout.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

final class TimeoutReporter implements LockEventHandler {

	/**
	 * The busy message names the product, the pid and the pid file path. Deleting that file makes
	 * the next poll skip the waiting branch.
	 */
	public void onProcessBusy(File rootDir, DaemonInfo daemonInfo, PidFile pid, TranslatorContext ctx) throws TranslatorException {
		throw TranslatorException.create("Time out waiting for running '%s' process (pid = %s) to terminate.\n\n" + 
				 "Please, terminate the process manually and then repeat the operation\n" +
				 "or delete '%s' file to force operation to run.", ProductInfo.getInstance().getName(), daemonInfo.getPid(), pid.getPidFile());		
	}

	public void onRepositoryLocked(File rootDir, TranslatorContext ctx) throws TranslatorException {
		throw TranslatorException.create("Time out locking repository at '%s'.\n\n" +
			                        "Please make sure that no other %s process is running now on this repository\n" +
			                        "and then repeat the operation.", 
			                        rootDir, ProductInfo.getInstance().getName());		
	}
}
