/*
 * Runs the daemon side of the hook protocol. The daemon records itself in a pid file, accepts
 * socket connections in a loop and runs each request as a command on a thread pool, with
 * synchronization work going to one SyncThread per sync name. In requestShutdown, the
 * activeCommands counter, the sync queues and an IdleShutdownTimer decide whether the daemon may
 * stop. Stopping shuts down the pool, deletes the owned pid file, removes the JVM shutdown hook
 * and closes the server socket, which ends the accept loop in serve.
 */
package org.tmatesoft.translator.hooks;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandProcess;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.LockFile;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.sync.SyncContext;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonServer implements Runnable {

    private static final int IDLE_WAIT_MS = 60 * 1000; // 1 minute
    private static final int KEEP_ALIVE_MS = 10 * 60 * 1000; // 10 minutes
    private static final int CORE_POOL_SIZE = 4;

    private final PidFile pidFileManager;
    private final DaemonInfo daemonInfo;
    /**
     * Passed to PidFile.writeDaemonInfo when the daemon writes its info at startup and reads it
     * back.
     */
    private final long pidReadTimeout;
    
    private final DefaultProcessEnvironment runtimeContext;

    private final CommandRegistry dispatcher;

    /**
     * Cleared to null by closeServerSocket; serve reads it once per pass so it never calls accept
     * on null.
     */
    private ServerSocket serverSocket;
    // make sure only one shutdown request is executed at a time
    private final Semaphore shutdownLock = new Semaphore(1);

    /**
     * Created lazily by getExecutor and set back to null by a completed shutdown.
     */
    private ExecutorService executor;
    /**
     * Maps a sync name to its SyncThread and is only touched under this object's monitor.
     */
    private final Map syncQueues;
    /**
     * Raised for each accepted connection and each async action, and lowered again here only when
     * a handshake fails. requestShutdown refuses to stop while it is above zero, except in the
     * forced single-connection case.
     */
    final AtomicInteger activeCommands;

    private final long idleTimeout;
    private final IdleShutdownTimer idleTimer;

    /**
     * Stays null when the pid file could not be confirmed, because registration happens only after
     * that check.
     */
    private HookThread shutdownHook;

    public DaemonServer(DaemonInfo daemonInfo, File configFile,
                        ServerSocket serverSocket, long pidReadTimeout, long idleTimeout,
                        DefaultProcessEnvironment runtimeContext, CommandRegistry dispatcher)
        throws TranslatorException
    {
        this.dispatcher = dispatcher;
        this.daemonInfo = daemonInfo;
        this.pidFileManager = new PidFile(configFile);
        this.pidReadTimeout = pidReadTimeout;
        this.serverSocket = serverSocket;
        this.runtimeContext = runtimeContext;
        this.syncQueues = new HashMap();
        this.activeCommands = new AtomicInteger(0);
        this.idleTimeout = idleTimeout;
        this.idleTimer = new IdleShutdownTimer(this);
    }

    public PidFile getPidFileManager() {
        return pidFileManager;
    }

    public DefaultProcessEnvironment getRuntimeContext() {
        return runtimeContext;
    }

    public TranslatorContext getContextInfo() {
        return getRuntimeContext().getContext();
    }

    /**
     * Creates at most one SyncThread per sync name. A new queue is started and awaited until ready
     * before it is put in the map. Because the method is synchronized, other callers, including
     * requestShutdown, wait meanwhile instead of seeing a half-started queue.
     */
    public synchronized SyncThread getSyncQueue(SyncContext sync) {
        String syncName = sync.getName();

        if (!syncQueues.containsKey(syncName)) {
            SyncThread queue = new SyncThread(this, sync);
            queue.start();
            queue.awaitReady();
            syncQueues.put(syncName, queue);
            ErrorLogger.getLogger().info("Added new sync queue for repositorySync %s", syncName);
            ErrorLogger.getLogger().info("Total count of sync queues: %s", syncQueues.size());
        }

        return (SyncThread) syncQueues.get(syncName);
    }

    /**
     * Also true when no queue exists yet; a single busy queue blocks shutdown.
     */
    private synchronized boolean allSyncQueuesIdle() {
        for (Iterator entries = syncQueues.values().iterator(); entries.hasNext();) {
            SyncThread queue = (SyncThread) entries.next();
            if (!queue.isIdle()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Closing the socket makes a blocked accept in serve throw, which breaks the loop. A close
     * failure is logged and the field is still cleared.
     */
    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                ErrorLogger.getLogger().error(ex);
            }
            serverSocket = null;
        }
    }

    /**
     * The logger is closed in finally, whether serve returns normally or throws.
     */
    public void run() {
        ErrorLogger.getLogger().debug("Daemon thread started");
        try {
            serve();
        } finally {
            ErrorLogger.getLogger().close();
        }
    }

    private void serve() {
        DaemonInfo confirmation;
        try {
            // The daemon serves only if the info read back equals its own. A null or different
            // result ends serve before any connection is accepted.
            confirmation = getPidFileManager().writeDaemonInfo(getDaemonInfo(), pidReadTimeout);
            if (confirmation == null || !confirmation.equals(getDaemonInfo())) {
                ErrorLogger.getLogger().info("Cannot read pid file back from '%s', exiting.",
                    getPidFileManager().getPidFile());
                return;
            } else if (confirmation != null) {
                registerShutdownHook(confirmation);
            }
        } catch (TranslatorException ex) {
            ErrorLogger.getLogger().error(ex, "Cannot write pid file to '%s', exiting.",
                getPidFileManager().getPidFile());
            return;
        }

        // start the idle timer in case no connection is received
        scheduleIdleShutdown();

        // Loads and initializes the JNA Native class before the first command runs; a failure is
        // logged and serving goes on.
        preloadClass(Native.class);

        // main loop accepts incoming connections and hands them over to command tasks
        while (true) {
            Socket socket = null;
            // read once: a shutdown sets the field to null once it has closed the socket
            final ServerSocket server = serverSocket;
            if (server == null) {
                break;
            }
            try {
                socket = server.accept();
            } catch (IOException ex) {
                ErrorLogger.getLogger().error(ex);
                break;
            }

            if (socket == null) {
                continue;
            }

            // Each accepted connection refreshes the timestamp, so a ShutdownTask scheduled
            // earlier finds it changed and does nothing.
            getIdleTimer().touch();

            try {
                handleConnection(socket);
            } catch (TranslatorException ex) {
                ErrorLogger.getLogger().error(ex);
                continue;
            } catch (RejectedExecutionException ex) {
                // the executor has been shut down, stop serving
                ErrorLogger.getLogger().error(ex);
                break;
            }

        }
    }

    private DaemonInfo getDaemonInfo() {
        return daemonInfo;
    }

    private void registerShutdownHook(DaemonInfo info) {
        shutdownHook = new HookThread(this, info);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private void removeShutdownHook() {
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    /**
     * Reads the pid file back and deletes it only when its content equals this daemon's info.
     */
    final void deletePidFileIfOwned() {
        PidFile manager = getPidFileManager();
        DaemonInfo fileInfo = manager.readDaemonInfo();
        if (getDaemonInfo() == null || fileInfo == null || !fileInfo.equals(getDaemonInfo())) {
            // pid file was overwritten or deleted for some reason, so
            // cannot control it anymore - better not delete
        } else {
            manager.deletePidFile();
        }
    }

    /**
     * Counts the connection, sends the version header, reads one request packet and queues a
     * CommandTask, so the accept thread never runs the command itself.
     */
    private void handleConnection(Socket rawSocket) throws TranslatorException  {
        Connection socket = new Connection(rawSocket);

        int commandsRunning = activeCommands.incrementAndGet();
        ErrorLogger.getLogger().info("Command started, commands running: %s.", commandsRunning);

        Packet request;
        try {
            handshake(socket);
            request = socket.receive();
        } catch (Throwable ex) {
            commandsRunning = activeCommands.decrementAndGet();
            ErrorLogger.getLogger().error(ex, "Command failed, commands running: %s.", commandsRunning);
            socket.close();
            requestShutdown(false);
            throw TranslatorException.create(ex);
        }

        CommandTask task = new CommandTask(this, socket, request);
        getExecutor().execute(task);
    }

    /**
     * Writes only the product version as the header; nothing from the client is read here.
     */
    private void handshake(Connection connection) throws TranslatorException {
        String version = ProductInfo.getInstance().getVersion();
        connection.writeHeader(version);
    }

    /**
     * Sends exactly one reply from the finally block. SKIP means no factory matched or no process
     * was created. OK follows a completed run, WARNING carries a CommandException message, and
     * ERROR covers any other Throwable. A failed send is only logged.
     */
    void runCommand(Connection socket, Packet request) {
        String commandName = request.getName();
        
        Packet reply = Packet.create(PacketType.SKIP, commandName);
        try {
            if (dispatcher.hasFactory(request.getName())) {
                Command command = dispatcher.createCommand(request);
                
                DaemonCommandContext commandContext = new DaemonCommandContext(getRuntimeContext(), this, socket);
                CommandProcess process = dispatcher.createProcess(commandContext, command);
                
                if (process != null) {
                    process.run();
                    reply = Packet.create(PacketType.OK, commandName);
                }
            }
        } catch (CommandException ex) {
            reply = Packet.create(PacketType.WARNING, ex.getMessage());
        } catch (Throwable ex) {
            reply = Packet.create(PacketType.ERROR, ex);
        } finally {
            // send reply
            try {
                socket.send(reply);
            } catch (TranslatorException ex) {
                ErrorLogger.getLogger().error(ex);
            }
        }
    }

    /**
     * Counts the action like a connection, so requestShutdown waits for it, then runs it on the
     * same pool through AsyncCommandTask.
     */
    protected void executeAsync(Runnable action) {
        int commandsRunning = activeCommands.incrementAndGet();
        ErrorLogger.getLogger().info("Async command scheduled, commands running: %s.", commandsRunning);
        getExecutor().execute(new AsyncCommandTask(this, action));
    }

    private void scheduleIdleShutdown() {
        getIdleTimer().scheduleShutdown(IDLE_WAIT_MS);
    }


    private static void preloadClass(Class cls) {
        try {
            // preload jna first
            Class.forName(cls.getName(), true, cls.getClassLoader());
        } catch (Throwable ex) {
            ErrorLogger.getLogger().error(ex);
        }
    }

    /**
     * Requested when a connection fails and from an {@link IdleShutdownTimer}.
     */
    public boolean requestShutdown(boolean checkPending) {
        // Not forced, so any open connection or pending async action blocks the shutdown.
        return requestShutdown(checkPending, false);
    }

    /**
     * Requested from the shutdown command; the force flag allows shutting down while
     * the requesting connection is still open.
     */
    public boolean requestShutdown(boolean checkPending, boolean forceShutdown) {
        // only one thread can execute this method
        if (!shutdownLock.tryAcquire()) {
            // A concurrent request returns false at once instead of waiting for the one in
            // progress.
            ErrorLogger.getLogger().debug("Skipping daemon shutdown request: shutdown is in progress.");
            return false;
        } else {
            ErrorLogger.getLogger().debug("Executing daemon shutdown request.");
        }

        // 1. Obtain the pid file lock.
        try {
            // Holding this monitor keeps other threads out of getSyncQueue, allSyncQueuesIdle and
            // getExecutor until the decision is made. This thread can still call them, because
            // Java monitors are reentrant.
            synchronized (this) {
                LockFile lock = null;
                try {
                    // Without the pid file lock the daemon does not shut down, forced or not.
                    lock = getPidFileManager().openLock();

                    if (lock != null) {
                        // The shutdown command's own connection was counted when it was accepted.
                        // So when forced, a count of 1 can be that connection alone, and shutdown
                        // goes on. With a second client open the count is 2 and false is returned.
                        // When not forced, any count above 0 refuses.
                        int activeCommandsCount = activeCommands.get();
                        // 2. Check pending commands (unless forced via parameter).
                        if (activeCommandsCount <= 1 && forceShutdown) {
                            ErrorLogger.getLogger().debug("Force shutdown with single connection.");
                        } else if (activeCommandsCount > 0) {
                            ErrorLogger.getLogger().info("Daemon will not shut down, there are %s open connections.", activeCommandsCount);
                            return false;
                        }

                        // 3. Check synchronization queue - some commands can still be running in a synchronization queue.
                        if (!allSyncQueuesIdle()) {
                            ErrorLogger.getLogger().debug("Daemon will not shut down, not all synchronization queues are idle.");
                            return false;
                        }
                        
                        // 4. Shut down now if requested or if no idle timeout is configured.
                        if (checkPending || getIdleTimeout() == 0) {
                            // 5. Shutdown the executor service and drop the reference.
                            getExecutor().shutdown();
                            ErrorLogger.getLogger().debug("Thread pool shutdown scheduled.");
                            
                            // A later getExecutor call would build a fresh pool, since it only
                            // checks for null.
                            executor = null;

                            // 6. Remove pid file, remove shutdown hook.
                            deletePidFileIfOwned();
                            removeShutdownHook();
                            ErrorLogger.getLogger().debug("Pid file deleted, daemon will be shut down NOW.");
                            
                            // 7. Close server socket, which ends the accept loop in 'serve()'.
                            closeServerSocket();
                            ErrorLogger.getLogger().debug("Server socket closed.");
                            
                            return true;
                        } else if (getIdleTimeout() > 0) {
                            ErrorLogger.getLogger().info("Daemon shutdown is scheduled in %d milliseconds.", getIdleTimeout());
                            // Not stopped yet. For example, with an idle timeout of 300000 a
                            // ShutdownTask fires after five minutes and calls
                            // requestShutdown(true), unless an accepted connection touches the
                            // timer first.
                            getIdleTimer().scheduleShutdown(getIdleTimeout());
                            return true;
                        } else {
                            // Configured to remain idle - only touch the timer.
                            ErrorLogger.getLogger().debug("Daemon will not shut down, it has been configured to remain idle.");
                            // Reached with a negative idle timeout: the daemon stays up and only
                            // records activity.
                            getIdleTimer().touch();
                            return false;
                        }
                    } else {
                        ErrorLogger.getLogger().debug("Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
                        return false;
                    }
                } finally {
                    if (lock != null) {
                        if (!lock.release()) {
                            ErrorLogger.getLogger().debug("Failed to release pid file lock.");
                        }
                    }
                }
            }
        } finally {
            // release method run lock
            shutdownLock.release();
        }
    }

    private IdleShutdownTimer getIdleTimer() {
        return idleTimer;
    }

    private long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Synchronized so concurrent callers share one pool; once a shutdown has nulled the field, the
     * next call creates another.
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // With a SynchronousQueue no task waits in a queue. Each execute either hands the task
            // to an idle thread or starts a new one, up to Integer.MAX_VALUE threads. Threads
            // beyond the four core ones end after ten idle minutes.
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE,
                KEEP_ALIVE_MS, TimeUnit.MILLISECONDS, new SynchronousQueue());
        }
        return executor;
    }

}
