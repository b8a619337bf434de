package org.tmatesoft.translator.hooks;

/**
 * One scheduled idle check. It acts only if its start time is still the timer's last activity.
 */
class ShutdownTask implements Runnable {
    ShutdownTask(IdleShutdownTimer owner, long startTime) {
        this.owner = owner;
        this.scheduledAt = startTime;
    }

    final long scheduledAt;
    final IdleShutdownTimer owner;

    public void run() {
        boolean pause;
        // The comparison runs under the timer's monitor, which is released before the daemon is
        // called. If the daemon refuses, this task does not reschedule itself.
        synchronized (owner) {
            pause = scheduledAt == owner.getLastActivity().get();
        }

        if (pause) {
            // nothing touched the timer since scheduling: shut down now instead of rescheduling
            owner.getDaemon().requestShutdown(true);
        }
    }

}
