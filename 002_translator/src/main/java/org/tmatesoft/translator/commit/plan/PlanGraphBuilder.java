/*
 * Turns the pending node infos into CommitPlans. It orders them as the change context lists the
 * changed nodes, then gives each commit still without a ref a shelf ref. It then builds each
 * plan's parents with their Subversion state, and the other refs Git has on that commit. Only refs
 * that are still null are filled, so refs set earlier are kept.
 */
package org.tmatesoft.translator.commit.plan;

import app.rebase.BlobId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commit.ChangeContext;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.commit.model.CommitProcessor;
import org.tmatesoft.translator.commit.model.PlanDeconstructor;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.ReferenceType;
import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * Plans every commit still to send, in parent-first order. A commit that no mapped ref reaches
 * along first parents, such as a merged side line, goes to a shelf named after the newest commit
 * of its line. The deconstructor then picks the plan to send.
 */
public class PlanGraphBuilder {

    private final Set<NodeInfo> nodeInfos;
    private final ChangeContext changeContext;
    private final CommitProcessor processor;
    private final TranslationLayout layout;

    public PlanGraphBuilder(Set<NodeInfo> nodeInfos, ChangeContext changeContext, CommitProcessor processor,
                            PlanDeconstructor deconstructor, TranslationLayout layout) {
        this.nodeInfos = nodeInfos;
        this.changeContext = changeContext;
        this.processor = processor;
        this.layout = layout;
    }

    public List<CommitPlan> build() {
        // Shelves are assigned before plans are built, because each plan reads the node's ref when
        // it drops that ref from the set of other refs.
        List<NodeInfo> ordered = order();
        assignShelves(ordered);

        List<CommitPlan> plans = new ArrayList<CommitPlan>(ordered.size());
        for (NodeInfo info : ordered) {
            List<NodeLocator> parents = new ArrayList<NodeLocator>();
            for (BlobId parent : info.getInfo().getParents()) {
                // The count is of refs on the parent when the push began, taken from the previous
                // bindings; findConvertedPath gives null for a parent not yet sent, which keeps
                // the plan unresolved.
                int referenceCount = changeContext.getPreviousBindings().getReferences(parent).size();
                parents.add(new NodeLocator(parent, processor.findConvertedPath(parent), referenceCount));
            }
            // A new set, so removing the plan's own ref leaves the target bindings untouched; a
            // commit with trunk and a tag that is sent to trunk keeps only the tag here.
            Set<GitRefMapping> references = new LinkedHashSet<GitRefMapping>(changeContext.getTargetBindings().getReferences(info.getNode().getPath()));
            references.remove(info.getReference());
            plans.add(new CommitPlan(info, parents, references));
        }
        return plans;
    }

    /** The node infos in the order of the changed nodes, which is parent-first. */
    private List<NodeInfo> order() {
        Map<NodeLocator, NodeInfo> byNode = new HashMap<NodeLocator, NodeInfo>();
        for (NodeInfo info : nodeInfos) {
            byNode.put(info.getNode(), info);
        }
        List<NodeInfo> ordered = new ArrayList<NodeInfo>();
        // The changed nodes drive the order: infos for nodes outside that set are dropped, and
        // nodes without an info are skipped. NodeLocator equality compares only the commit id.
        for (NodeLocator node : changeContext.getChangedNodes()) {
            NodeInfo info = byNode.get(node);
            if (info != null) {
                ordered.add(info);
            }
        }
        return ordered;
    }

    private void assignShelves(List<NodeInfo> ordered) {
        Map<BlobId, NodeInfo> byId = new HashMap<BlobId, NodeInfo>();
        for (NodeInfo info : ordered) {
            byId.put(info.getNode().getPath(), info);
        }
        // Walking backwards, the first unassigned commit met is the newest of its line. Its shelf
        // is looked up from the first seven characters of its id, and the inner loop gives that
        // shelf to each first-parent ancestor until one has a ref or is not pending. Example: S2
        // with first parent S1, merged into trunk: S2 is met first, and both get S2's shelf.
        for (int i = ordered.size() - 1; i >= 0; i--) {
            NodeInfo tip = ordered.get(i);
            if (tip.getReference() != null) {
                continue;
            }
            GitRefMapping shelf = layout.findTargetOfKind(tip.getNode().getPath().getName().substring(0, 7), ReferenceType.SHELF);
            for (NodeInfo info = tip; info != null && info.getReference() == null; info = byId.get(firstParent(info))) {
                info.setReference(shelf);
            }
        }
    }

    /**
     * Null for a root commit; byId.get(null) on a HashMap returns null, which ends the walk.
     */
    private static BlobId firstParent(NodeInfo info) {
        List<BlobId> parents = info.getInfo().getParents();
        return parents.isEmpty() ? null : parents.get(0);
    }
}
