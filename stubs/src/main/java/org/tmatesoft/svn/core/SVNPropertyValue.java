/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SVNPropertyValue {

    private final String string;
    private final byte[] bytes;

    private SVNPropertyValue(String string, byte[] bytes) {
        this.string = string;
        this.bytes = bytes;
    }

    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /** A binary value. */
    public static SVNPropertyValue create(byte[] value) {
        return value == null ? null : new SVNPropertyValue(null, value.clone());
    }

    public boolean isString() {
        return string != null;
    }

    public String getString() {
        return string;
    }

    public byte[] getBytes() {
        return string != null ? string.getBytes(StandardCharsets.UTF_8) : bytes.clone();
    }

    public boolean equals(Object o) {
        return o instanceof SVNPropertyValue && Arrays.equals(getBytes(), ((SVNPropertyValue) o).getBytes());
    }

    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    public String toString() {
        return string != null ? string : new String(bytes, StandardCharsets.UTF_8);
    }
}
