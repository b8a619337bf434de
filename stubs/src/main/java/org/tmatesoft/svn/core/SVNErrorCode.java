/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 * Codes carry Subversion's own numbers (svn_error_codes.h).
 */
package org.tmatesoft.svn.core;

import java.util.HashMap;
import java.util.Map;

public final class SVNErrorCode {

    private static final Map<Integer, SVNErrorCode> CODES = new HashMap<Integer, SVNErrorCode>();

    /** No Subversion code stands for this one; the stand-in picks 1. */
    public static final SVNErrorCode UNKNOWN = new SVNErrorCode(1, "Unknown error");
    public static final SVNErrorCode XML_MALFORMED = new SVNErrorCode(130003, "XML data was not well-formed");
    public static final SVNErrorCode FS_NOT_FOUND = new SVNErrorCode(160013, "Filesystem has no item");
    public static final SVNErrorCode FS_NOT_DIRECTORY = new SVNErrorCode(160016, "Name does not refer to a filesystem directory");
    public static final SVNErrorCode FS_CONFLICT = new SVNErrorCode(160024, "Merge conflict during commit");
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = new SVNErrorCode(160028, "Transaction is out of date");
    public static final SVNErrorCode RA_DAV_REQUEST_FAILED = new SVNErrorCode(175002, "RA layer request failed");
    public static final SVNErrorCode CHECKSUM_MISMATCH = new SVNErrorCode(200014, "Checksum mismatch");
    public static final SVNErrorCode CANCELLED = new SVNErrorCode(200015, "Operation cancelled");

    private final int code;
    private final String description;

    private SVNErrorCode(int code, String description) {
        this(code, description, true);
    }

    /**
     * The registered constant for a number, or a new code. "Out of date" (160042) is the same
     * condition as 160028 to the callers, so it maps there.
     */
    public static SVNErrorCode getErrorCode(int code) {
        SVNErrorCode known = CODES.get(code == 160042 ? 160028 : code);
        return known != null ? known : new SVNErrorCode(code, "Error " + code, false);
    }

    private SVNErrorCode(int code, String description, boolean register) {
        this.code = code;
        this.description = description;
        if (register) {
            CODES.put(code, this);
        }
    }

    public static boolean isKnown(int code) {
        return CODES.containsKey(code == 160042 ? 160028 : code) && code != 1;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return "E" + code + ": " + description;
    }
}
