package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

/**
 * Knows where each Git commit that has been sent stands in Subversion.
 */
public interface Converter {

    /** Null for a commit that has not been sent. */
    ConvertedPath findConvertedPath(BlobId commit);

    void recordConversion(BlobId commit, ConvertedPath path);
}
