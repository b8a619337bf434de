/*
 * DaemonServer.runCommand builds one instance for each request and passes it to the command
 * process. It also exposes the owning DaemonServer, so commands can reach sync queues and request
 * shutdown.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Environment for one connection. The reporter, context and cancel hooks go to the shared runtime,
 * while messages go to this connection's client.
 */
public class DaemonCommandContext implements ProcessEnvironment {

    /**
     * Shared by all connections, so the cancel-hook calls act on the whole runtime rather than on
     * this connection.
     */
    private final DefaultProcessEnvironment runtime;
    private final DaemonServer daemon;
    private final Connection client;

    public DaemonCommandContext(DefaultProcessEnvironment runtime, DaemonServer daemon, Connection client) {
        this.runtime = runtime;
        this.daemon = daemon;
        this.client = client;
    }

    public ConsoleReporter getReporter() {
        return runtime.getReporter();
    }

    public TranslatorContext getContext() {
        return runtime.getContext();
    }

    public DaemonServer getDaemon() {
        return daemon;
    }

    public Connection getClient() {
        return client;
    }

    public void registerCancelHook() {
        runtime.registerCancelHook();
    }

    public void unblockCancelHook() {
        runtime.unblockCancelHook();
    }

    /**
     * Wraps the text in a MESSAGE packet and writes it to this client at once. A failed send
     * reaches the calling command as a TranslatorException.
     */
    public void sendMessage(String message) throws TranslatorException {
        final Packet reply = Packet.create(PacketType.MESSAGE, message);
        getClient().send(reply);
    }
}
