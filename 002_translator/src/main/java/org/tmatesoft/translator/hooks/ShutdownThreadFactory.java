/*
 * Creates the thread for the idle shutdown scheduler, named after the product.
 */
package org.tmatesoft.translator.hooks;

import java.util.concurrent.ThreadFactory;

import org.tmatesoft.translator.util.ProductInfo;

class ShutdownThreadFactory implements ThreadFactory {
    ShutdownThreadFactory(IdleShutdownTimer instance) {
        this.owner = instance;
    }

    final IdleShutdownTimer owner;

    public Thread newThread(Runnable cmd) {
        Thread thread = new Thread(cmd);
        thread.setName(ProductInfo.getInstance().getName() + "-shutdown-scheduler");
        // Marked as a daemon thread so a pending idle shutdown never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }

}
