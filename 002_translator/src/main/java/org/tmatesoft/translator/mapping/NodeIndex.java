/*
 * An immutable, insertion-ordered map from each GitRefMapping to the commit id it points at.
 * getPath() looks it up forward and getReferences() backward. with() returns a new index instead
 * of changing this one, so an index a caller holds for comparison never changes under it.
 */
package org.tmatesoft.translator.mapping;

import app.rebase.BlobId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which commit each mapped ref points at, and the reverse: the refs on each commit.
 */
public final class NodeIndex {

    private final Map<GitRefMapping, BlobId> commits;

    NodeIndex(Map<GitRefMapping, BlobId> commits) {
        // The copy means later changes to the caller's map, such as a NodeIndexBuilder that goes
        // on adding after build(), don't show here.
        this.commits = Collections.unmodifiableMap(new LinkedHashMap<GitRefMapping, BlobId>(commits));
    }

    public Set<GitRefMapping> getMappings() {
        return commits.keySet();
    }

    public BlobId getPath(GitRefMapping mapping) {
        return commits.get(mapping);
    }

    public Set<BlobId> getPaths() {
        // A set, so a commit that several refs point at appears once, placed where the first such
        // ref is.
        return new LinkedHashSet<BlobId>(commits.values());
    }

    public Set<GitRefMapping> getReferences(BlobId path) {
        // Scans every entry, so the time grows with the number of refs; an id that no ref points
        // at gives an empty set.
        Set<GitRefMapping> references = new LinkedHashSet<GitRefMapping>();
        for (Map.Entry<GitRefMapping, BlobId> entry : commits.entrySet()) {
            if (entry.getValue().equals(path)) {
                references.add(entry.getKey());
            }
        }
        return references;
    }

    /** A copy with mapping moved to path, or removed when path is null. */
    public NodeIndex with(GitRefMapping mapping, BlobId path) {
        // A LinkedHashMap keeps the order: a moved mapping keeps its place and a new one goes
        // last.
        Map<GitRefMapping, BlobId> changed = new LinkedHashMap<GitRefMapping, BlobId>(commits);
        if (path == null) {
            changed.remove(mapping);
        } else {
            changed.put(mapping, path);
        }
        return new NodeIndex(changed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeIndex && ((NodeIndex) o).commits.equals(commits);
    }

    @Override
    public int hashCode() {
        return commits.hashCode();
    }

    @Override
    public String toString() {
        return commits.toString();
    }
}
