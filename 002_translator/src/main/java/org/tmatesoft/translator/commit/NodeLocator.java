package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

/**
 * A Git commit in a push: its id, where it stands in Subversion once it has been sent (null
 * before), and how many mapped refs pointed at it when the push began.
 */
public final class NodeLocator {

    private final BlobId path;
    private final ConvertedPath convertedPath;
    private final int referenceCount;

    public NodeLocator(BlobId path, ConvertedPath convertedPath, int referenceCount) {
        this.path = path;
        this.convertedPath = convertedPath;
        this.referenceCount = referenceCount;
    }

    public BlobId getPath() {
        return path;
    }

    public ConvertedPath getConvertedPath() {
        return convertedPath;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeLocator && ((NodeLocator) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path + (convertedPath == null ? "" : "@" + convertedPath);
    }
}
