package org.tmatesoft.translator.commit.plan;

import java.util.Set;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * A commit still to send, with its Git data, the refs that were on it when the push began, and
 * the ref whose Subversion directory it is sent to, once chosen.
 */
public final class NodeInfo {

    private final NodeLocator node;
    private final ConvertedNode info;
    private final Set<GitRefMapping> bindings;
    private GitRefMapping reference;

    public NodeInfo(NodeLocator node, ConvertedNode info, Set<GitRefMapping> bindings) {
        this.node = node;
        this.info = info;
        this.bindings = bindings;
    }

    public NodeLocator getNode() {
        return node;
    }

    public ConvertedNode getInfo() {
        return info;
    }

    public Set<GitRefMapping> getBindings() {
        return bindings;
    }

    public GitRefMapping getReference() {
        return reference;
    }

    public void setReference(GitRefMapping reference) {
        this.reference = reference;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeInfo && ((NodeInfo) o).node.equals(node);
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}
