/*
 * Map from commit id to the ConvertedNode already read for it; an id that was never loaded gives
 * null.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.BlobId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.commit.ConvertedNode;

/**
 * Commits already read, by id.
 */
class PreloadedNodeInfos {

    private final Map<BlobId, ConvertedNode> nodes = new HashMap<BlobId, ConvertedNode>();

    ConvertedNode find(BlobId path) {
        return nodes.get(path);
    }

    void load(Set<ConvertedNode> infos) {
        for (ConvertedNode info : infos) {
            // The key is rebuilt from the commit's hex name, so loading the same commit again
            // replaces the earlier entry.
            nodes.put(BlobId.of(ObjectId.fromString(info.getId())), info);
        }
    }
}
