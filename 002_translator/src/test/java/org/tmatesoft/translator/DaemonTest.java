/*
 * Each test makes a fresh repository whose translator config sets the daemon idleTimeout to 1000.
 * It then starts the daemon through TranslatorContext as a hook would, and learns its pid, address
 * and port from daemon.pid. request opens a socket, expects a HEADER packet, sends one command
 * line and returns the single reply. The cases cover shutdown, shutdown while the pid lock is
 * held, a push refused while a commit's transaction exists, and hook diagnostics that start a
 * daemon which ends by itself. After each test, any daemon still named in the pid file is killed.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.LockFile;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.TranslatorContext;

/**
 * Starts the daemon of a Subversion repository as a hook does, talks to it over its socket and
 * ends it.
 */
public class DaemonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProcessConfig config;
    private File pidFile;

    @Before
    public void createRepository() throws Exception {
        final File repository = tmp.newFolder("repo");
        assertEquals(0, new ProcessBuilder("svnadmin", "create", repository.getPath()).inheritIO().start().waitFor());
        config = ProcessConfig.forRepository(repository);
        // The translator directory must exist before its config file is written.
        config.getDirectory().mkdirs();
        try (Writer writer = new FileWriter(config.getRepositoryConfigFile())) {
            // A small idle timeout lets the daemons that tests start end by themselves once
            // unused, which diagnosticsStartTheDaemonWhichEndsWhenIdle depends on.
            writer.write("[translator \"daemon\"]\n\tidleTimeout = 1000\n");
        }
        pidFile = new File(config.getDirectory(), "daemon.pid");
    }

    @After
    public void endDaemon() throws Exception {
        final DaemonInfo info = new PidFile(pidFile).readDaemonInfo();
        // Only a valid info names a process to kill. ProcessHandle.of is empty if that process has
        // already ended.
        if (info.isValid()) {
            ProcessHandle.of(info.getPid()).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    @Test
    public void shutdownRequestEndsTheDaemonAndRemovesItsPidFile() throws Exception {
        final DaemonInfo info = startDaemon();
        final ProcessHandle daemon = ProcessHandle.of(info.getPid()).get();
        assertEquals(PacketType.OK, request(info, "shutdown").getType());
        // Waits up to 20 seconds for the process to exit, and only then expects the pid file to be
        // gone.
        daemon.onExit().get(20, TimeUnit.SECONDS);
        assertFalse(pidFile.exists());
    }

    @Test
    public void shutdownIsRefusedWhileAHookHoldsThePidLock() throws Exception {
        final DaemonInfo info = startDaemon();
        // Holding the pid file's lock, as a running hook would, makes the daemon refuse the
        // shutdown.
        final LockFile lock = new PidFile(pidFile).acquireLock();
        try {
            final Packet reply = request(info, "shutdown");
            assertEquals(PacketType.WARNING, reply.getType());
            // The reply's message text is read at field path {1, 0}.
            assertEquals("Failed to shutdown daemon process.", reply.getField(new int[] {1, 0}));
        } finally {
            lock.release();
        }
        // The refused shutdown leaves the daemon running.
        assertTrue(ProcessHandle.of(info.getPid()).isPresent());
    }

    @Test
    public void pushIsRefusedWhileACommitWaitsForTranslation() throws Exception {
        final DaemonInfo info = startDaemon();
        // Creates the transaction directory for 1-1, the transaction that pre-commit is told about
        // next.
        assertTrue(new File(config.getRootDir(), "db/transactions/1-1.txn").mkdirs());
        final String repository = config.getRootDir().getPath();
        // pre-commit is accepted, and that pending commit then makes the Git-side pre-receive
        // refuse.
        assertEquals(PacketType.OK, request(info, "pre-commit", repository, "1-1").getType());

        final Packet reply = request(info, "pre-receive", config.getFile().getPath(), repository);
        assertEquals(PacketType.WARNING, reply.getType());
        assertTrue(reply.getField(new int[] {1, 0}).startsWith("Subversion to Git translation is in progress"));
    }

    private DaemonInfo startDaemon() {
        // The deadline, 60 seconds ahead, is passed to the daemon on its command line.
        final long deadline = System.currentTimeMillis() + 60000;
        assertTrue(TranslatorContext.getInstance().startDaemon(config.getFile(), Collections.emptyList(),
                SubGitDaemon.class, Arrays.asList("--path", config.getFile().getPath(), "--deadline", String.valueOf(deadline)),
                System.getProperty("java.class.path")));
        // Waits up to 20 seconds for the daemon to write its pid, address and port.
        final DaemonInfo info = new PidFile(pidFile).waitForDaemonInfo(System.currentTimeMillis() + 20000);
        assertTrue(info.isValid());
        return info;
    }

    private static Packet request(DaemonInfo info, String... command) throws IOException {
        // Connects to the address bytes and port the daemon wrote into its pid file.
        final Connection connection = new Connection(new Socket(InetAddress.getByAddress(info.getAddress()), info.getPort()));
        try {
            // The daemon speaks first with a HEADER packet, so the command is sent only after it
            // arrives.
            assertEquals(PacketType.HEADER, connection.receive().getType());
            connection.send(Packet.of(new CommandLine(command)));
            return connection.receive();
        } finally {
            // The socket is closed even when an assertion above fails.
            connection.close();
        }
    }

    @Test
    public void diagnosticsStartTheDaemonWhichEndsWhenIdle() throws Exception {
        // The pid file is expected to be gone right after execute returns, so the daemon it
        // started must already have ended.
        assertEquals(0, SubGitHook.execute("test", "--repository", config.getRootDir().getPath(), "--start"));
        assertFalse(pidFile.exists());
    }

    @Test
    public void hookReplacesThePidFileOfADeadDaemon() throws Exception {
        // true exits at once, so after waitFor its pid names a process that has ended.
        final Process dead = new ProcessBuilder("true").start();
        dead.waitFor();
        try (Writer writer = new FileWriter(pidFile)) {
            // Writes a pid file naming that ended process, on loopback port 1, so the hook meets
            // the leftover file of a dead daemon.
            new DaemonInfo((int) dead.pid(), 1, InetAddress.getLoopbackAddress().getAddress()).write(writer);
        }
        assertEquals(0, SubGitHook.execute("test", "--repository", config.getRootDir().getPath(), "--start"));
        assertFalse(pidFile.exists());
    }
}
