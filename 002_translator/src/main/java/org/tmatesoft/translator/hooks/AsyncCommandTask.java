/*
 * Wraps a runnable for the daemon server. Any throwable from it is logged instead of propagated.
 * Afterwards, whether it failed or not, the server's active command count is decremented and
 * requestShutdown(false) is called.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.logging.ErrorLogger;

class AsyncCommandTask implements Runnable {
    final DaemonServer owner;
    final Runnable task;

    AsyncCommandTask(DaemonServer owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    public void run() {
        try {
            task.run();
        } catch (Throwable e) {
            ErrorLogger.getInstance().error(e);
        } finally {
            int count = owner.activeCommands.decrementAndGet();
            ErrorLogger.getInstance().debug("Async command completed, commands remains: %s.", count);
            owner.requestShutdown(false);
        }
    }
}
