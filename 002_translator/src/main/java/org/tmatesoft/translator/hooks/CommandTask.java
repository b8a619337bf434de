/*
 * Runs one client request through the server's runCommand. Even if that throws, it then decrements
 * the active command count, closes the connection and calls requestShutdown(false). Unlike
 * AsyncCommandTask, exceptions are not caught here and propagate after this cleanup.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.protocol.Connection;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.logging.ErrorLogger;

class CommandTask implements Runnable {
    final DaemonServer owner;
    final Connection command;
    final Packet request;

    CommandTask(DaemonServer owner, Connection command, Packet request) {
        this.owner = owner;
        this.command = command;
        this.request = request;
    }

    public void run() {
        try {
            owner.runCommand(command, request);
        } finally {
            int count = owner.activeCommands.decrementAndGet();
            ErrorLogger.getInstance().debug("Command completed, commands running: %s.", count);
            command.close();
            owner.requestShutdown(false);
        }
    }
}
