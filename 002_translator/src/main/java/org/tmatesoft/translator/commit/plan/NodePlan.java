package org.tmatesoft.translator.commit.plan;

import app.rebase.BlobId;

import java.util.List;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.NodeLocator;

/**
 * A Git commit planned to be sent to Subversion.
 */
public interface NodePlan {

    BlobId getPath();

    /** Where the commit already stands in Subversion; null for one not sent yet. */
    ConvertedPath getCopySource();

    ConvertedNode getNodeInfo();

    List<NodeLocator> getParentNodes();
}
