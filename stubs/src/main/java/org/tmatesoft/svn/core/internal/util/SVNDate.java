/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates in svn:date form, "2013-01-31T12:00:00.000000Z", in UTC.
 */
public final class SVNDate {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private SVNDate() {
    }

    public static String formatDate(Date date) {
        return FORMAT.format(date.toInstant());
    }

    /** Null for null or unreadable text. */
    public static Date parseDate(String text) {
        try {
            return text == null ? null : Date.from(Instant.parse(text));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
