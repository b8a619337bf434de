/*
 * Bundles what a push planner needs behind one object. Commit lookups go through a cache that is
 * preloaded with the commits already walked and that falls back to reading the commit from the
 * repository. Converted-path lookups and records pass straight to the wrapped converter.
 * collectRefs picks, for each pending commit, the ref whose directory it goes to, using the change
 * context's target bindings. createPlanner hands this object to a new CommitPlanner.
 */
package org.tmatesoft.translator.commit.model;

import app.errors.AppException;
import app.rebase.BlobId;
import shared.common.lang.core.util.ident.IdentFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.commit.ChangeContext;
import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;
import org.tmatesoft.translator.commit.NodeInfoProvider;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.commit.plan.NodeInfo;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.ReferenceType;
import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * What the planner of one push works with: the Git commits, where sent commits stand in
 * Subversion, the author format, the merge info and the layout.
 */
public class CommitProcessor implements Converter, NodeInfoProvider {

    private final Repository repository;
    private final Converter converter;
    private final IdentFormatter formatter;
    private final MergeInfoLoader mergeInfoLoader;
    private final TranslationLayout layout;
    private final ChangeContext changeContext;
    private final CachingNodeInfoProvider nodeInfos;

    public CommitProcessor(Repository repository, Converter converter, IdentFormatter formatter, MergeInfoLoader mergeInfoLoader,
                           TranslationLayout layout, ChangeContext changeContext, Set<ConvertedNode> walked) {
        this.repository = repository;
        this.converter = converter;
        this.formatter = formatter;
        this.mergeInfoLoader = mergeInfoLoader;
        this.layout = layout;
        this.changeContext = changeContext;
        // A node lookup reduces to its commit id, so a node lookup and a reference lookup of the
        // same commit read the same Git commit.
        this.nodeInfos = new CachingNodeInfoProvider(new NodeInfoProvider() {
            public ConvertedNode findNodeInfo(NodeLocator node) {
                return findReferenceInfo(node.getPath());
            }

            public ConvertedNode findReferenceInfo(BlobId reference) {
                return readCommit(reference);
            }
        });
        // Hands the commits already read during the walk to the cache before any lookup is made.
        nodeInfos.preload(walked);
    }

    public CommitPlanner createPlanner() {
        return new CommitPlanner(this);
    }

    public ConvertedNode findNodeInfo(NodeLocator node) {
        return nodeInfos.findNodeInfo(node);
    }

    public ConvertedNode findReferenceInfo(BlobId reference) {
        return nodeInfos.findReferenceInfo(reference);
    }

    public ConvertedPath findConvertedPath(BlobId commit) {
        return converter.findConvertedPath(commit);
    }

    public void recordConversion(BlobId commit, ConvertedPath path) {
        converter.recordConversion(commit, path);
    }

    /**
     * Gives each commit the ref whose directory it is sent to: the first mapped ref, trunk first,
     * that reaches it along first parents from where Git has the ref.
     */
    public void collectRefs(Set<NodeInfo> infos) {
        // Indexed by commit id so each first-parent step is one map lookup; a commit outside the
        // set gives null and ends the walk.
        Map<BlobId, NodeInfo> byId = new HashMap<BlobId, NodeInfo>();
        for (NodeInfo info : infos) {
            byId.put(info.getNode().getPath(), info);
        }
        // Mappings come trunk first, then by reference type; a commit keeps the first ref that
        // reaches it, because the walk stops at any commit that already has one.
        for (GitRefMapping mapping : orderedTargets()) {
            NodeInfo info = byId.get(changeContext.getTargetBindings().getPath(mapping));
            // Example: trunk at C3 with first parents C3, C2, C1 all pending gives each of them
            // trunk; a branch at B1 whose first parent is C2 then marks only B1 and stops at C2. A
            // root commit, or a parent that is not pending, ends the walk.
            while (info != null && info.getReference() == null) {
                info.setReference(mapping);
                List<BlobId> parents = info.getInfo().getParents();
                info = parents.isEmpty() ? null : byId.get(parents.get(0));
            }
        }
    }

    /**
     * Types follow ReferenceType declaration order, and mappings keep their order within a type;
     * the trunk mapping goes in at index 0, so it leads the whole list whatever its type.
     */
    private List<GitRefMapping> orderedTargets() {
        List<GitRefMapping> ordered = new ArrayList<GitRefMapping>();
        for (ReferenceType type : ReferenceType.values()) {
            for (GitRefMapping mapping : changeContext.getTargetBindings().getMappings()) {
                if (mapping.getType() == type) {
                    if (mapping.getName().equals(layout.getTrunkRef())) {
                        ordered.add(0, mapping);
                    } else {
                        ordered.add(mapping);
                    }
                }
            }
        }
        return ordered;
    }

    public String formatIdent(PersonIdent ident) {
        return formatter.format(ident);
    }

    public MergeInfoLoader getMergeInfoLoader() {
        return mergeInfoLoader;
    }

    public TranslationLayout getLayout() {
        return layout;
    }

    private ConvertedNode readCommit(BlobId commit) {
        // A fresh RevWalk is used for each read and released in finally, so it is freed even when
        // parsing throws; an IOException is rethrown wrapped in an AppException.
        RevWalk walk = new RevWalk(repository);
        try {
            return new ConvertedNode(walk.parseCommit(commit.getObjectId()));
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
