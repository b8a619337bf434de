package org.tmatesoft.translator.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Packets over a socket. On the wire a packet is its type's name, the count of its texts and each
 * text, every string as a length in bytes followed by its UTF-8 bytes.
 */
public class Connection {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws TranslatorException {
        this.socket = socket;
        try {
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * The daemon's first packet on every connection.
     */
    public void writeHeader(String version) throws TranslatorException {
        send(Packet.create(PacketType.HEADER, version));
    }

    public synchronized void send(Packet packet) throws TranslatorException {
        try {
            writeString(packet.getType().name());
            out.writeInt(packet.getItems().size());
            for (String item : packet.getItems()) {
                writeString(item);
            }
            out.flush();
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to send packet %s", packet);
        }
    }

    /**
     * Null when the other side closed the connection before a packet began.
     */
    public Packet receive() throws TranslatorException {
        try {
            final String type;
            try {
                type = readString();
            } catch (EOFException e) {
                return null;
            }
            final int count = in.readInt();
            final List<String> items = new ArrayList<String>(count);
            for (int i = 0; i < count; i++) {
                items.add(readString());
            }
            return new Packet(PacketType.valueOf(type), items);
        } catch (IOException | IllegalArgumentException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to read packet");
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing is left to do with a socket that fails to close
        }
    }

    private void writeString(String s) throws IOException {
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private String readString() throws IOException {
        final int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid packet");
        }
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
