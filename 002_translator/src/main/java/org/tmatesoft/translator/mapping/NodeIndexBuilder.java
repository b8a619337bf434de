/*
 * Collects mapping-to-commit pairs in order and freezes them into a NodeIndex; adding a mapping
 * again replaces its commit but keeps its place.
 */
package org.tmatesoft.translator.mapping;

import app.rebase.BlobId;

import java.util.LinkedHashMap;
import java.util.Map;

public class NodeIndexBuilder {

    private final Map<GitRefMapping, BlobId> commits = new LinkedHashMap<GitRefMapping, BlobId>();

    public NodeIndexBuilder add(GitRefMapping mapping, BlobId commit) {
        commits.put(mapping, commit);
        return this;
    }

    public NodeIndex build() {
        return new NodeIndex(commits);
    }
}
