package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * What a pid file tells of a running daemon: its process id, and the loopback address and port it
 * serves. In the file these are three lines: pid, port, address.
 */
public class DaemonInfo {

    private int pid;
    private int port;
    private byte[] address;

    public DaemonInfo(int pid, int port, byte[] address) {
        this.pid = pid;
        this.port = port;
        this.address = address;
    }

    public boolean isValid() {
        return pid > 0 && port > 0 && address != null;
    }

    /**
     * What tells whether the daemon's process is still alive: its pid.
     */
    public long getToken() {
        return pid;
    }

    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    public byte[] getAddress() {
        return address;
    }

    public void read(BufferedReader reader) throws IOException {
        try {
            pid = Integer.parseInt(reader.readLine().trim());
            port = Integer.parseInt(reader.readLine().trim());
            address = InetAddress.getByName(reader.readLine().trim()).getAddress();
        } catch (NullPointerException | NumberFormatException e) {
            throw new IOException("Invalid pid file", e);
        }
    }

    public void write(Writer writer) throws IOException {
        writer.write(pid + "\n" + port + "\n" + InetAddress.getByAddress(address).getHostAddress() + "\n");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DaemonInfo)) {
            return false;
        }
        final DaemonInfo other = (DaemonInfo) o;
        return pid == other.pid && port == other.port && Arrays.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * pid + port) + Arrays.hashCode(address);
    }

    @Override
    public String toString() {
        return "pid=" + pid + ", port=" + port + ", address=" + (address == null ? null : Arrays.toString(address));
    }
}
