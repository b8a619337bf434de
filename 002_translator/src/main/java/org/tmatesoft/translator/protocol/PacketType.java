package org.tmatesoft.translator.protocol;

/**
 * The kind of a packet: a client's command, the daemon's header, its messages and its final reply.
 */
public enum PacketType {
    COMMAND, HEADER, MESSAGE, OK, WARNING, ERROR, SKIP
}
