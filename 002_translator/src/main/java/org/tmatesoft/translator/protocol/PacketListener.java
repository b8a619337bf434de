package org.tmatesoft.translator.protocol;

/**
 * Receives the MESSAGE packets that arrive before a reply.
 */
public interface PacketListener {

    public void onMessage(Packet packet);
}
