package org.tmatesoft.translator.commit.svn;

import app.rebase.BlobId;

/**
 * The commit whose tree a change starts from (null for an empty tree) and the commit it ends at.
 */
public final class PathAncestry {

    private final BlobId previous;
    private final BlobId path;

    public PathAncestry(BlobId previous, BlobId path) {
        this.previous = previous;
        this.path = path;
    }

    public static PathAncestry of(BlobId path) {
        return new PathAncestry(null, path);
    }

    public BlobId getPrevious() {
        return previous;
    }

    public BlobId getPath() {
        return path;
    }
}
