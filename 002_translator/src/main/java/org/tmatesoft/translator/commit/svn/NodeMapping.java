package org.tmatesoft.translator.commit.svn;

import app.rebase.BlobId;

import org.tmatesoft.translator.commit.model.NodeChangeKind;

/**
 * The commit a change puts in a ref's directory, and the kind of change.
 */
public final class NodeMapping {

    private final BlobId source;
    private final BlobId node;
    private final NodeChangeKind kind;
    private final CreateAction action;

    NodeMapping(BlobId source, BlobId node, NodeChangeKind kind, CreateAction action) {
        this.source = source;
        this.node = node;
        this.kind = kind;
        this.action = action;
    }

    /** The directory goes from source's content to node's. */
    public static NodeMapping between(BlobId source, BlobId node) {
        return new NodeMapping(source, node, NodeChangeKind.MODIFICATION, null);
    }

    /** The directory is made for node. */
    public static NodeMapping fromOnly(BlobId node) {
        return new NodeMapping(null, node, NodeChangeKind.ADDITION, null);
    }

    /** The directory that holds node is deleted. */
    public static NodeMapping withKind(BlobId node, CreateAction action) {
        return new NodeMapping(null, node, NodeChangeKind.DELETION, action);
    }

    public BlobId getSource() {
        return source;
    }

    public BlobId getNode() {
        return node;
    }

    public NodeChangeKind getKind() {
        return kind;
    }

    public CreateAction getAction() {
        return action;
    }

    NodeMapping withKind(NodeChangeKind kind) {
        return new NodeMapping(source, node, kind, action);
    }
}
