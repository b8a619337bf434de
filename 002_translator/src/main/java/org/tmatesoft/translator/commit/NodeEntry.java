package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

/**
 * A mapped ref's commit before and after a push; null where the ref does not exist.
 */
public final class NodeEntry {

    private final BlobId oldPath;
    private final BlobId newPath;

    public NodeEntry(BlobId oldPath, BlobId newPath) {
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public BlobId getOldPath() {
        return oldPath;
    }

    public BlobId getNewPath() {
        return newPath;
    }

    public boolean isCreated() {
        return oldPath == null && newPath != null;
    }

    public boolean isReplaced() {
        return oldPath != null && newPath != null && !oldPath.equals(newPath);
    }
}
