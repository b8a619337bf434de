/*
 * Immutable holder for one side of a reference change: the commit id, where it already stands in
 * Subversion, its Git data and its parents.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.BlobId;

import java.util.List;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.NodeLocator;

/**
 * The commit a ref stands at on one side of a reference change.
 */
class ReferenceNode {

    private final BlobId path;
    private final ConvertedPath copySource;
    private final ConvertedNode nodeInfo;
    private final List<NodeLocator> parentNodes;

    ReferenceNode(ReferenceChangeBuilder builder, BlobId path, ConvertedPath copySource, ConvertedNode nodeInfo, List<NodeLocator> parentNodes) {
        this.path = path;
        this.copySource = copySource;
        this.nodeInfo = nodeInfo;
        this.parentNodes = parentNodes;
    }

    BlobId getPath() {
        return path;
    }

    ConvertedPath getCopySource() {
        return copySource;
    }

    ConvertedNode getNodeInfo() {
        return nodeInfo;
    }

    List<NodeLocator> getParentNodes() {
        return parentNodes;
    }

    /**
     * Parents count as present whenever a list was given, even an empty one; only a null list
     * gives false, so a root commit given an empty list still answers true.
     */
    boolean hasParentNodes() {
        return parentNodes != null;
    }
}
