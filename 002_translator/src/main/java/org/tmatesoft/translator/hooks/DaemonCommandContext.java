package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.protocol.ClientConnection;
import org.tmatesoft.translator.protocol.Reply;
import org.tmatesoft.translator.protocol.Status;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Environment for one connection. Settings, context and cancel hooks go to the shared runtime,
 * while messages go to this connection's client.
 */
public class DaemonCommandContext implements ProcessEnvironment {

    private final DefaultProcessEnvironment runtime;
    private final DaemonServer daemon;
    private final ClientConnection client;

    public DaemonCommandContext(DefaultProcessEnvironment runtime, DaemonServer daemon, ClientConnection client) {
        this.runtime = runtime;
        this.daemon = daemon;
        this.client = client;
    }

    public ConsoleReporter getSettings() {
        return runtime.getSettings();
    }

    public TranslatorContext getContext() {
        return runtime.getContext();
    }

    public DaemonServer getDaemon() {
        return daemon;
    }

    public ClientConnection getClient() {
        return client;
    }

    public void registerCancelHook() {
        runtime.registerCancelHook();
    }

    public void unblockCancelHook() {
        runtime.unblockCancelHook();
    }

    /**
     * Sends an intermediate MESSAGE reply on the same connection while the command is still
     * running.
     */
    public void sendMessage(String message) throws TranslatorException {
        final Reply reply = Reply.create(Status.MESSAGE, message);
        getClient().send(reply);
    }
}
