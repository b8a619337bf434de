/*
 * Holds the sync queue counters for one repository: pre-receive hooks started, post-receive hooks
 * seen, and Subversion transaction names awaiting translation. The first pre-receive creates a
 * one-permit semaphore as the git lock, and it stays held until both counters and the transaction
 * set are empty. SyncThread touches it only while holding its own monitor. It takes copies as
 * snapshots before translating and subtracts each snapshot afterwards, so work added in the
 * meantime survives.
 */
package org.tmatesoft.translator.hooks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.tmatesoft.translator.logging.ErrorLogger;

class SyncState {

    /**
     * Null while no pre-receive is open; otherwise a semaphore whose only permit was taken when it
     * was created.
     */
    private Semaphore gitLock;
    private int preReceiveCount;
    /**
     * Milliseconds of the last counter change; isStale measures age from this.
     */
    private long lastUpdate;
    private int postReceiveCount;
    Set transactions = new HashSet();

    /**
     * Keeps the counts but replaces the transaction set with a copy of the given names, so only
     * those names are translated and later subtracted.
     */
    public SyncState copyWithTransactions(Collection transactions) {
        SyncState state = copy();
        state.transactions = new HashSet(transactions);
        return state;
    }
    
    /**
     * Marks every started pre-receive as post-received, so a push whose post-receive never arrived
     * still becomes pending work.
     */
    public void confirmPreReceives() {
        postReceiveCount = preReceiveCount;
        updateTimestamp();
        ErrorLogger.getInstance().debug("Bumped post-receive count, state: %s", this);
    }

    /**
     * Read-only view of the live set, not a copy, so it reflects later additions.
     */
    public Collection getTransactions() {
        return Collections.unmodifiableCollection(transactions);
    }
    
    public void startPreReceive() {
        if (gitLock == null) {
            gitLock = new Semaphore(1);
            // Taking the only permit at once makes later tryAcquire calls fail until
            // releaseGitLock runs.
            gitLock.acquireUninterruptibly();
            ErrorLogger.getInstance().debug("Acquired git lock on pre-receive, lock: %s", gitLock);
        }
        preReceiveCount++;
        updateTimestamp();
        ErrorLogger.getInstance().debug("Incremented pre-receive count, state: %s", this);
    }
    
    public void endPreReceive() {
        preReceiveCount--;
        // Clamped at zero so an unmatched end cannot go negative; the following release succeeds
        // only if the state is now idle.
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }
        updateTimestamp();
        ErrorLogger.getInstance().debug("Decremented pre-receive count, state: %s", this);
        releaseGitLock();
    }
    
    public void incrementPostReceive() {
        // A post-receive beyond the open pre-receives is ignored: with two pre-receives and two
        // post-receives already counted, a third post-receive changes nothing.
        if (postReceiveCount < preReceiveCount) {
            postReceiveCount++;
            updateTimestamp();
            ErrorLogger.getInstance().debug("Incremented post-receive count, state: %s", this);
        } else {
            ErrorLogger.getInstance().debug("Ignored request to increment post-receive count, state: %s", this);
        }
    }
    
    private void updateTimestamp() {
        lastUpdate = System.currentTimeMillis();
    }

    public void addTransaction(String tx) {
        transactions.add(tx);
        ErrorLogger.getInstance().debug("Added transaction %s, state: %s", tx, this);
    }

    public boolean hasTransactions() {
        return !transactions.isEmpty();
    }

    /**
     * Open pre-receives alone are not work; the thread keeps waiting until a post-receive or a
     * transaction arrives.
     */
    public boolean hasPendingWork() {
        return !transactions.isEmpty()
            || (postReceiveCount > 0);
    }

    public boolean isIdle() {
        return transactions.isEmpty()
            && preReceiveCount == 0
            && postReceiveCount == 0;
    }
    
    public boolean isGitLocked() {
        // While the lock exists its permit is held, so tryAcquire fails and this reports locked.
        return gitLock != null && !gitLock.tryAcquire();
    }

    public boolean releaseGitLock() {
        // Releasing also zeroes both counters and drops the semaphore, so the next pre-receive
        // creates a fresh one.
        if (gitLock != null && isIdle()) {
            gitLock.release();
            preReceiveCount = 0;
            postReceiveCount = 0;
            gitLock = null;
            ErrorLogger.getInstance().debug("Released git lock, state: %s", this);
            return true;
        }
        return false;
    }

    /**
     * Example: no transactions, one pre-receive, no post-receive and a last update 31 seconds ago
     * is stale, because 31000 exceeds 30000 milliseconds.
     */
    final boolean isStale() {
        long age = System.currentTimeMillis() - lastUpdate;
        return transactions.isEmpty()
            && preReceiveCount > 0
            && postReceiveCount == 0
            && age > SyncThread.POST_RECEIVE_TIMEOUT;
    }

    /**
     * Both counts drop by the snapshot's post-receive count. With pre 3, post 2 and transactions
     * {a, b}, subtracting a snapshot with post 2 and {a} leaves pre 1, post 0 and {b}. Each count
     * is clamped at zero.
     */
    public void subtract(SyncState snapshot) {
        preReceiveCount -= snapshot.postReceiveCount;
        if (preReceiveCount < 0) {
            preReceiveCount = 0;
        }
        postReceiveCount -= snapshot.postReceiveCount;
        if (postReceiveCount < 0) {
            postReceiveCount = 0;
        }
        transactions.removeAll(snapshot.transactions);
    }
    
    /**
     * Copies the counts and transaction names only; the git lock and timestamp stay with the
     * original, so a snapshot never holds or releases the lock.
     */
    public SyncState copy() {
        SyncState copy = new SyncState();
        copy.postReceiveCount = postReceiveCount;
        copy.preReceiveCount = preReceiveCount;
        copy.transactions.addAll(transactions);
        return copy;
    }

    @Override
    public String toString() {
        return String.format("Sync queue state: preReceivesCount: %s; postReceivesCount: %s;timeSinceLastPreceive: %s; transactions: %s",
            preReceiveCount, postReceiveCount, System.currentTimeMillis() - lastUpdate, transactions );
    }

}
