/*
 * Answers node and reference lookups from a local cache first and asks the wrapped provider only
 * when the cache gives null. The cache is private and created empty, and preload is the only
 * method here that loads it, so a lookup can only be served from the cache for data preloaded
 * before it.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.BlobId;

import java.util.Set;

import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.NodeInfoProvider;
import org.tmatesoft.translator.commit.NodeLocator;

public class CachingNodeInfoProvider implements NodeInfoProvider {

    private final NodeInfoProvider fallbackProvider;
    private final PreloadedNodeInfos cache;

    public CachingNodeInfoProvider(NodeInfoProvider fallbackProvider) {
        this.fallbackProvider = fallbackProvider;
        this.cache = new PreloadedNodeInfos();
    }

    @Override
    public ConvertedNode findNodeInfo(NodeLocator node) {
        // Node lookups use the node's path as the cache key, so two locators with the same path
        // get the same cached answer.
        ConvertedNode info = cache.find(node.getPath());
        if (info == null) {
            info = fallbackProvider.findNodeInfo(node);
        }
        return info;
    }

    @Override
    public ConvertedNode findReferenceInfo(BlobId reference) {
        ConvertedNode info = cache.find(reference);
        if (info == null) {
            info = fallbackProvider.findReferenceInfo(reference);
        }
        return info;
    }

    /**
     * The set is a raw type, so its element type is not checked here; it goes straight to the
     * cache.
     */
    public void preload(Set references) {
        cache.load(references);
    }
}
