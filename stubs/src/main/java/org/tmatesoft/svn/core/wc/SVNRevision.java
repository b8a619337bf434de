/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.wc;

import java.util.Date;

/** A revision number, HEAD (number -1), or a date that a session resolves. */
public final class SVNRevision {

    public static final SVNRevision HEAD = new SVNRevision(-1, null);

    private final long number;
    private final Date date;

    private SVNRevision(long number, Date date) {
        this.number = number;
        this.date = date;
    }

    public static SVNRevision create(long number) {
        return number < 0 ? HEAD : new SVNRevision(number, null);
    }

    public static SVNRevision create(Date date) {
        return new SVNRevision(-1, date);
    }

    /** Negative for HEAD and for a dated revision. */
    public long getNumber() {
        return number;
    }

    /** Null unless this is a dated revision. */
    public Date getDate() {
        return date;
    }

    public String toString() {
        return date != null ? "{" + date + "}" : number < 0 ? "HEAD" : String.valueOf(number);
    }
}
