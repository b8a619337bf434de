/*
 * Daemon thread that serialises translation between a Subversion repository and Git. Hook entry
 * points update a shared SyncState under this object's monitor and wake the thread with notifyAll:
 * addTransaction for Subversion commits, preReceive and postReceive for Git pushes. run waits for
 * pending work, snapshots the state, translates through the sync context outside the monitor, and
 * then subtracts the snapshot. A failed translation is saved as a repository state in the log
 * location file, which the entry points reload to refuse transactions or pre-receives. When the
 * state turns idle the owner is asked to shut down.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.ConfigKey;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.UserMessageException;

public class SyncThread extends Thread {

    /**
     * Upper bound in milliseconds on waiting for queued transactions to finish; at a 100 ms poll
     * that is at most 100 polls.
     */
    private static final long TRANSACTION_TIMEOUT_MILLIS = 1000 * 10;
    private static final long POLL_INTERVAL_MILLIS = 100;
    /**
     * Read by SyncState.isStale: a pre-receive with no post-receive for longer than this is
     * confirmed as if the post-receive had arrived.
     */
    public static final long POST_RECEIVE_TIMEOUT = 30000;
    /**
     * Longest wait between wake-ups when no notify comes; stale checks run only on wake-ups, so a
     * stale push can be noticed up to about 35 seconds after its last update.
     */
    private static final long IDLE_WAIT_MILLIS = 5000;

    private SyncContext context;
    private DaemonServer owner;
    private SyncState state;
	/**
	 * Separate monitor for readiness, so awaitReady never holds the thread's own monitor.
	 */
	private final Object lock = new Object();
    private boolean ready;

    public SyncThread(DaemonServer owner, SyncContext context) {
        super(context.getName());
        // The daemon flag lets the JVM exit while this endless loop is still running.
        setDaemon(true);
        state = new SyncState();
        this.context = context;
        this.owner = owner;
    }
    
    private LogLocation getLogLocation() {
        return context.getLogLocation();
    }

    /**
     * Blocks until run has entered its loop once; an interruption is logged and the wait goes on.
     */
    public void awaitReady() {
    	synchronized (lock) {
    		while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    ErrorLogger.getInstance().error(e);
                }
            }
		}
    }

    private void signalReady() {
		synchronized (lock) {
			if (!ready) {
				ready = true;
				lock.notifyAll();
			}
		}
	}

    /**
     * Called for a Subversion commit transaction. It returns without queuing anything if the
     * stored repository state refuses transactions.
     */
    public synchronized void addTransaction(DaemonCommandContext ctx, String tx) throws UserMessageException{
        if (!isRepositoryEnabled()) {
            ErrorLogger.getInstance().info("Failed to add transaction '%s': Subversion repository disabled by error report", tx);
            return;
        }

    	// wait releases this monitor, so while a Git push holds the git lock the run loop and
    	// other hooks can proceed. After each wake the stored state is reloaded, and the method
    	// returns quietly if transactions are now refused.
    	while (state.isGitLocked()) {
            try {
                wait();
            } catch (InterruptedException e) {
                ErrorLogger.getInstance().error(e);
            }
            if (!isRepositoryEnabled()) {
                return;
            }
            RepositoryState result = getRepositoryError();
            if (result != null && !result.allowsTransactions()) {
                return;
            }
    	}
    	
    	File repo = context.getRepositoryDir();
        List errors = context.getRepository().getNonWritableSvnFiles();

        // A permission error throws here, before the transaction is recorded, so it is never
        // queued.
        if (!errors.isEmpty()) {
            reportPermissionError(errors);
        }

    	// Revision files are prepared before the transaction is queued and the thread is woken.
    	createRevisionFiles(repo);
		state.addTransaction(tx);
    	notifyAll();
    }

    /**
     * Always throws when the list is non-empty. The message names the current OS user, or unknown
     * if it is unset, and the configuration file that holds core.shared.
     */
    private void reportPermissionError(List errors) throws UserMessageException {
        if (errors.isEmpty()) {
            return;
        }
        String userName = System.getProperty("user.name", "unknown");
        StringBuilder message = new StringBuilder();
        message.append("ERROR:");
        message.append("\n\tNot enough permissions; some files are not writable for user '");
        message.append(userName).append("':\n");
        for (Iterator iterator = errors.iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();
            message.append("\t");
            message.append(file.getAbsolutePath());
            message.append('\n');
        }

        message.append('\n');
        message.append("TO RECOVER:");
        message.append("\n\t  A) Make sure Subversion and Git servers are ran on behalf of the same user");
        message.append("\n\tOR");
        message.append("\n\t  B) Make sure the servers are ran on behalf of the users belonging to the same group");
        message.append("\n\t     and 'core.shared' option is set to true in SubGit configuration file:");
        message.append("\n\t     ").append(context.getRepository().getLayout().getFile());
        message.append('\n');
        message.append('\n');
        message.append("\tFix this problem and then push your commits once again.");
        message.append('\n');
        throw new UserMessageException(message.toString());
    }

    private void createRevisionFiles(File repo) {
        FSFS fsfs = new FSFS(repo);
        final long N = state.transactions.size();

        long maxFilesPerDirectory = 0;
        long youngestRevision = 0;
        try {
            fsfs.readDBFormat();
            maxFilesPerDirectory = fsfs.getMaxFilesPerDirectory();
            if (maxFilesPerDirectory <= 0) {
                // sharding not enabled.
                return;
            }
            youngestRevision = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            // Rethrown unchecked because this method declares no exceptions and its caller
            // declares only UserMessageException.
            throw sneakyThrow(TranslatorException.wrap(e));
        }

        // Walks down from youngest + N + 1 in steps of the shard size, one revision per step. With
        // youngest 10, N 4 and 2 files per directory, it touches revisions 15, 13 and 11, then
        // stops at -1.
        long revision = N + 1;
        while(revision > 0) {
            fsfs.getNewRevisionFile(youngestRevision + revision);
            fsfs.getNewRevisionPropertiesFile(youngestRevision + revision);
            revision -= maxFilesPerDirectory;
        }
    }

    /**
     * Called when a Git push starts. It is refused with a user message while Subversion
     * transactions are queued. Otherwise it counts the push and takes the git lock, which blocks
     * addTransaction.
     */
    public synchronized void preReceive(DaemonCommandContext ctx) throws UserMessageException {
        // Returns without counting anything when the stored repository state forbids pre-receive.
        if (!canPreReceive()) {
            return;
        }
        if (state.hasTransactions()) {
            throw new UserMessageException(
                "Subversion to Git translation is in progress;\n" +
            	"please pull new changes in a few moments and then push your commits once again.");
        }
		state.startPreReceive();

        List errors = context.getRepository().getNonWritableGitFiles();

        if (!errors.isEmpty()) {
            try {
                reportPermissionError(errors);
            } finally {
                // The count is undone before the exception propagates, which also releases the git
                // lock if nothing else is open.
                state.endPreReceive();
            }
        }
    }

    public synchronized void postReceive() {
        // The state ignores this if no pre-receive is open; notifyAll wakes run, which treats the
        // post-receive as pending work.
        state.incrementPostReceive();
        notifyAll();
    }

    @Override
    public void run() {
        while(true) {
            SyncState snapshot;

            synchronized (this) {
            	signalReady();
                // Every wake checks for a stale push and, once the state is idle, releases the git
                // lock and notifies addTransaction callers blocked on it.
                while(!state.hasPendingWork()) {
                    try {
                        wait(IDLE_WAIT_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt only restarts the pending-work check.
                        continue;
                    }
                    if (state.isStale()) {
                        ErrorLogger.getInstance().debug("Post-receive timeout, state: %s", state);
                        state.confirmPreReceives();
                    }
                    if (state.releaseGitLock()) {
                        notifyAll();
                    }
                }
                // The snapshot is taken inside the monitor, while translation below runs outside
                // it so hooks can add work meanwhile.
                snapshot = state.copy();
                ErrorLogger.getInstance().debug("Snapshot before translation: %s", snapshot);
            }
            // May narrow the snapshot to the transactions already finished; the rest stay in the
            // state for a later round.
            snapshot = waitForInstalledTransactions(snapshot, TRANSACTION_TIMEOUT_MILLIS);
            try {
                checkDirection(snapshot);
                context.processRevisions(RevisionListener.DEFAULT);
            } catch(Throwable x){
                ErrorLogger errorLogger = ErrorLogger.getInstance();
                boolean svnErrorSafe;
                boolean gitErrorSafe;
                errorLogger.error(x);

                // The log location's safety setting decides which flag is set; in the default case
                // a snapshot with transactions sets svnErrorSafe, otherwise gitErrorSafe.
                switch(getLogLocation().getSafety()){
                    case SVN_SAFE:
                        svnErrorSafe = true;
                        gitErrorSafe = false;
                        break;
                    case GIT_SAFE:
                        svnErrorSafe = false;
                        gitErrorSafe = true;
                        break;
                    default:
                        svnErrorSafe = snapshot.hasTransactions();
                        gitErrorSafe = !svnErrorSafe;
                        break;
                }
                // The failure is saved as a repository state, which later entry points read
                // through getRepositoryError.
                reportTranslationFailure(x, gitErrorSafe, svnErrorSafe);
            } finally {
                synchronized(this) {
                    ErrorLogger.getInstance().debug("State after translation: %s", state);
                    // Removes exactly what was translated and keeps hooks that arrived during
                    // translation.
                    state.subtract(snapshot);
                    ErrorLogger.getInstance().debug("State after subtraction of pre-translation snapshot: %s", state);
                    try {
                        // Waiters in addTransaction are woken when the lock is released or a
                        // stored error exists, so they can recheck and return.
                        if (state.releaseGitLock() || getRepositoryError() != null) {
                            this.notifyAll();
                        }
                    } catch (Exception e) {
                        // only a translator failure is logged, anything else propagates
                        if (!(e instanceof TranslatorException)) {
                            throw e;
                        }
                        ErrorLogger.getInstance().error(e);
                    }
                    // Idle means nothing is queued or open, so the owner may stop the daemon.
                    if (isIdle()) {
                        ErrorLogger.getInstance().debug("Queue state is idle: %s", state);
                        owner.requestShutdown(false); 
                    }
                }
            }
        }
    }

    private void checkDirection(SyncState snapshot) throws TranslatorException {
        Direction direction = getLogLocation().getDirection();
        // No configured direction means no restriction.
        if (direction == null) {
            return;
        }
        // Transactions mean Subversion to Git, otherwise Git to Subversion; the check throws when
        // the configured direction is the other one.
        Direction expected = snapshot.hasTransactions() ? Direction.SVN_TO_GIT : Direction.GIT_TO_SVN;
        if (direction != expected) {
            throw TranslatorException.create(
                "Translation for direction %s failed because of %s option.",
            	expected.getValue(),
            	ConfigKey.CORE_SHARED.getKey());
        }
    }

    /**
     * Polls every 100 ms until some transaction directory disappears or the timeout passes.
     * Example: with {a, b}, if after 300 ms only a's directory is gone, a copy holding {a} is
     * returned and b stays queued. On timeout the full snapshot is returned. Elapsed time counts
     * sleep intervals only.
     */
    private SyncState waitForInstalledTransactions(SyncState snapshot, long timeout){
        if (!snapshot.hasTransactions()) {
            ErrorLogger.getInstance().info("State has no queued transactions.");
            return snapshot;
        }
        File repositoryRoot = context.getRepositoryDir();
        FSFS fsfs = new FSFS(repositoryRoot);
        Set pendingTransactions = new HashSet();
        pendingTransactions.addAll(snapshot.getTransactions());
        long elapsedTime = 0;
        while(pendingTransactions.size() > 0 && elapsedTime < timeout){
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                ErrorLogger.getInstance().error(e);
            }
            elapsedTime += POLL_INTERVAL_MILLIS;
            Collection finishedTransactions = new HashSet();
            for(Iterator iterator = pendingTransactions.iterator(); iterator.hasNext();) {
                String txName = (String) iterator.next();
                // A transaction whose path is no longer a directory counts as finished.
                if(SVNFileType.getType(fsfs.getTransactionDir(txName)) != SVNFileType.DIRECTORY){
                    iterator.remove();
                    finishedTransactions.add(txName);
                }
            }
            if(finishedTransactions.size() > 0){
                ErrorLogger.getInstance().debug("Detected fixed transactions: %s", finishedTransactions);
                return snapshot.copyWithTransactions(finishedTransactions);
            }
        }
        ErrorLogger.getInstance().debug("Timeout while waiting for installed transactions: %s milliseconds", elapsedTime);
        return snapshot;
    }

    public synchronized boolean isIdle() {
        return state.isIdle();
    }

    /**
     * Null when no failure state is stored in the log location file.
     */
    protected RepositoryState getRepositoryError() {
        return RepositoryState.load(getLogLocation().getFile());
    }

    private boolean isRepositoryEnabled() {
        RepositoryState result = getRepositoryError();
        return result == null || result.allowsTransactions();
    }

    private boolean canPreReceive() {
        RepositoryState result = getRepositoryError();
        return result == null || result.allowsPreReceive();
    }

    /**
     * The report file goes into the directory that contains the log location file, and the
     * resulting state overwrites that file.
     */
    protected void reportTranslationFailure(Throwable th, boolean error, boolean preReceive) {
        LogLocation logLocation = getLogLocation();
        File logDirectory = logLocation.getFile().getParentFile();
        File report = ErrorLogger.getInstance().createReportFile(logDirectory, "sync");
        RepositoryState state = RepositoryState.fromFailure(th, report, error, preReceive);
    	File file = logLocation.getFile();
		state.save(file);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) for flow
        // analysis.
        throw (T) thrown;
    }

}
