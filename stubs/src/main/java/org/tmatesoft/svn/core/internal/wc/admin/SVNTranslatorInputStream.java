/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.wc.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Map;

/**
 * Reads the source with every line ending (CRLF, CR or LF) written as eol. Keywords are not
 * expanded: every caller passes none.
 */
public class SVNTranslatorInputStream extends InputStream {

    private final PushbackInputStream source;
    private final byte[] eol;
    private int pending;

    public SVNTranslatorInputStream(InputStream source, byte[] eol, boolean repair, Map keywords, boolean expand) {
        this.source = new PushbackInputStream(source, 1);
        this.eol = eol;
        this.pending = eol.length;
    }

    public int read() throws IOException {
        if (pending < eol.length) {
            return eol[pending++] & 0xFF;
        }
        int c = source.read();
        if (c == '\r') {
            int next = source.read();
            if (next != '\n' && next != -1) {
                source.unread(next);
            }
        }
        if (c != '\r' && c != '\n') {
            return c;
        }
        pending = 1;
        return eol[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count = 0;
        while (count < len) {
            int c = read();
            if (c < 0) {
                return count == 0 ? -1 : count;
            }
            b[off + count++] = (byte) c;
            if (count > 0 && pending == eol.length && source.available() == 0) {
                break;
            }
        }
        return count;
    }

    public void close() throws IOException {
        source.close();
    }
}
