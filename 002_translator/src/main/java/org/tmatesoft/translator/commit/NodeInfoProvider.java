package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

/**
 * Reads the Git commits of a push.
 */
public interface NodeInfoProvider {

    ConvertedNode findNodeInfo(NodeLocator node);

    ConvertedNode findReferenceInfo(BlobId reference);
}
