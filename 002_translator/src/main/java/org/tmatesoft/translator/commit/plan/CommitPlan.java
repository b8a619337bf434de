package org.tmatesoft.translator.commit.plan;

import app.rebase.BlobId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.mapping.GitRefMapping;

/**
 * One commit to send: the ref whose directory it goes to, its parents as they stand in
 * Subversion, and the other refs that Git has on it.
 */
public final class CommitPlan implements NodePlan {

    private final NodeInfo node;
    private final List<NodeLocator> parents;
    private final Set<GitRefMapping> references;

    public CommitPlan(NodeInfo node, List<NodeLocator> parents, Set<GitRefMapping> references) {
        this.node = node;
        this.parents = parents;
        this.references = references;
    }

    /** True when the plan has a ref and every parent has been sent. */
    public boolean isResolved() {
        if (node.getReference() == null) {
            return false;
        }
        for (NodeLocator parent : parents) {
            if (parent.getConvertedPath() == null) {
                return false;
            }
        }
        return true;
    }

    public BlobId getPath() {
        return node.getNode().getPath();
    }

    public GitRefMapping getReference() {
        return node.getReference();
    }

    public Set<GitRefMapping> getReferences() {
        return references;
    }

    public ConvertedPath getCopySource() {
        return node.getNode().getConvertedPath();
    }

    public ConvertedNode getNodeInfo() {
        return node.getInfo();
    }

    public List<NodeLocator> getParentNodes() {
        return parents;
    }

    public int getParentCount() {
        return parents.size();
    }

    public NodeLocator getFirstParent() {
        return parents.isEmpty() ? null : parents.get(0);
    }

    public List<NodeLocator> getMergeParents() {
        return parents.isEmpty() ? parents : new ArrayList<NodeLocator>(parents.subList(1, parents.size()));
    }
}
