package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockFile;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Deletes the daemon's pid file if this owner holds it, under the pid file lock; a null daemon info makes
 * the thread do nothing.
 */
final class HookThread extends Thread {

	private DaemonInfo daemonInfo;
    final DaemonServer owner;

    public HookThread(DaemonServer owner, DaemonInfo daemonInfo) {
        this.owner = owner;
    	this.daemonInfo  = daemonInfo;
    }
    
    private DaemonInfo getDaemonInfo() {
        return daemonInfo;
    }

    @Override
    public void run() {
        if (getDaemonInfo() == null) {
            return;
        }
        LockFile lock = null;
        try {
            lock = owner.getPidFileManager().acquireLock();
            owner.deletePidFileIfOwned();
        } catch (TranslatorException e) {
            // Exits silently if the lock cannot be taken; finally still releases any lock
            // acquired.
            return;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

}
