package org.tmatesoft.translator.commands;

import java.util.concurrent.CountDownLatch;

/**
 * Shutdown hook that holds the JVM's exit until the running command is over and unblocks it.
 */
public class CancelHook extends Thread {

    private final CountDownLatch unblocked = new CountDownLatch(1);

    public CancelHook() {
        super("cancel-hook");
    }

    public void unblock() {
        unblocked.countDown();
    }

    @Override
    public void run() {
        try {
            unblocked.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
