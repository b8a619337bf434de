package org.tmatesoft.translator.hooks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * touch never schedules anything; it only makes every pending task stale.
 */
public class IdleShutdownTimer {

    private final DaemonServer daemon;

    // timestamp of the last touch or schedule; a scheduled task only acts if it is still current
    private final AtomicLong lastActivity;
    private ScheduledExecutorService scheduler;

    public IdleShutdownTimer(DaemonServer daemon) {
        this.daemon = daemon;
        this.lastActivity = new AtomicLong(0l);
    }

    public synchronized void touch() {
        getLastActivity().set(System.currentTimeMillis());
    }

    // requestShutdown already acquired a sync-monitor on DaemonServer instance,
    // so cannot sync over DaemonServer instance
    public synchronized void scheduleShutdown(long timeout) {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ShutdownThreadFactory(this));
        }

        // For example, a task scheduled at 1000 with 60000 runs at 61000. It acts only if
        // lastActivity is still 1000, so a touch at 30000 disables it.
        long startTime = System.currentTimeMillis();
        getLastActivity().set(startTime);
        scheduler.schedule(new ShutdownTask(this, startTime), timeout, TimeUnit.MILLISECONDS);
    }

	final AtomicLong getLastActivity() {
		return lastActivity;
	}

	final DaemonServer getDaemon() {
		return daemon;
	}

}
