/*
 * Gathers the text of MESSAGE packets received from the daemon, one line per packet. getMessage
 * returns null when nothing was gathered, which DaemonHook treats as "no messages".
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.protocol.PacketType;

class MessageCollector implements PacketListener {

    private final StringBuilder buffer = new StringBuilder();

    public void onMessage(Packet packet) {
        if (packet == null || packet.getType() != PacketType.MESSAGE) return;
        // Packets whose text field is missing are skipped.
        String text = packet.getField(new int[]{1, 0});
        if (text == null) return;

        appendLine(text);
    }

    private void appendLine(String text) {
        this.buffer.append(text).append('\n');
    }


    final String getMessage() {
        return buffer.length() > 0 ? buffer.toString() : null;
    }

}
