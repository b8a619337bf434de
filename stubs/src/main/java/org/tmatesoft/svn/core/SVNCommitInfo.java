/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * Keeps a commit's new revision, author and date exactly as given to the constructor; toString
 * gives, for example, "r5 by <author> at <date>".
 */
public final class SVNCommitInfo {

    private final long newRevision;
    private final String author;
    private final Date date;

    public SVNCommitInfo(long newRevision, String author, Date date) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
    }

    public long getNewRevision() {
        return newRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String toString() {
        return "r" + newRevision + " by " + author + " at " + date;
    }
}
