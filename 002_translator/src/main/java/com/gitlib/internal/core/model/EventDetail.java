package com.gitlib.internal.core.model;

import app.rebase.BlobId;

/**
 * A commit that was translated: the ref it was recorded under, its revision and its id.
 */
public class EventDetail {

    private final String ref;
    private final long revision;
    private final BlobId commitId;

    public EventDetail(String ref, long revision, BlobId commitId) {
        this.ref = ref;
        this.revision = revision;
        this.commitId = commitId;
    }

    public long getRevision() {
        return revision;
    }

    public BlobId getCommitId() {
        return commitId;
    }

    @Override
    public String toString() {
        return ref + ": r" + revision + " " + commitId.getName();
    }
}
