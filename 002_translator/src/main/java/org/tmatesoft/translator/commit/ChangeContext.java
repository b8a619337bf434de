package org.tmatesoft.translator.commit;

import app.rebase.BlobId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.NodeIndex;

/**
 * The state of one push: the refs as Subversion had them when it began (previous bindings), as
 * sent so far (next bindings) and as Git has them (target), with the commits still to send in
 * parent-first order.
 */
public class ChangeContext {

    private final NodeIndex previousBindings;
    private final NodeIndex targetBindings;
    private NodeIndex nextBindings;
    private final Set<NodeLocator> changedNodes;

    public ChangeContext(NodeIndex previousBindings, NodeIndex targetBindings, Set<NodeLocator> changedNodes) {
        this.previousBindings = previousBindings;
        this.targetBindings = targetBindings;
        this.nextBindings = previousBindings;
        this.changedNodes = new LinkedHashSet<NodeLocator>(changedNodes);
    }

    public NodeIndex getPreviousBindings() {
        return previousBindings;
    }

    public NodeIndex getNextBindings() {
        return nextBindings;
    }

    public NodeIndex getTargetBindings() {
        return targetBindings;
    }

    public boolean hasNodeChanges() {
        return !changedNodes.isEmpty();
    }

    public Set<NodeLocator> getChangedNodes() {
        return Collections.unmodifiableSet(changedNodes);
    }

    public boolean hasReferenceChanges() {
        return !getReferenceChanges().isEmpty();
    }

    public Map<GitRefMapping, NodeEntry> getReferenceChanges() {
        Set<GitRefMapping> mappings = new LinkedHashSet<GitRefMapping>(nextBindings.getMappings());
        mappings.addAll(targetBindings.getMappings());
        Map<GitRefMapping, NodeEntry> changes = new LinkedHashMap<GitRefMapping, NodeEntry>();
        for (GitRefMapping mapping : mappings) {
            NodeEntry change = getReferenceChange(mapping);
            if (change != null) {
                changes.put(mapping, change);
            }
        }
        return changes;
    }

    /** Null when the ref already stands in Subversion where Git has it. */
    public NodeEntry getReferenceChange(GitRefMapping mapping) {
        BlobId oldPath = nextBindings.getPath(mapping);
        BlobId newPath = targetBindings.getPath(mapping);
        if (oldPath == null ? newPath == null : oldPath.equals(newPath)) {
            return null;
        }
        return new NodeEntry(oldPath, newPath);
    }

    /** Records that mapping now stands at commit in Subversion, or is gone when commit is null. */
    public void bind(GitRefMapping mapping, BlobId commit) {
        nextBindings = nextBindings.with(mapping, commit);
    }

    /** Records that commit has been sent. */
    public void markConverted(BlobId commit) {
        changedNodes.remove(new NodeLocator(commit, null, 0));
    }
}
