/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.Map;

public final class SVNLogEntry {

    private final long revision;
    private final String author;
    private final Date date;
    private final String message;
    private final Map<String, SVNLogEntryPath> changedPaths;

    public SVNLogEntry(Map<String, SVNLogEntryPath> changedPaths, long revision, String author, Date date, String message) {
        this.changedPaths = changedPaths;
        this.revision = revision;
        this.author = author;
        this.date = date;
        this.message = message;
    }

    /** Keys are absolute repository paths. */
    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    /** May be null. */
    public String getAuthor() {
        return author;
    }

    /** May be null. */
    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
