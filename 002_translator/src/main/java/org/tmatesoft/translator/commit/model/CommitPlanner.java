/*
 * Turns Git-side changes into Subversion commit tasks, one planning round at a time. nextCommit
 * hands out queued tasks first. When the queue is empty it plans node changes before reference
 * changes. A node round gathers info for every changed node, builds and deconstructs a plan graph,
 * then emits a commit for the plan's main reference followed by tasks for the other references
 * bound to the plan. A reference round emits one task per changed reference. The pending queue is
 * the only state kept between calls, so every task from a round is handed out before the change
 * context is read again.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.BlobId;
import shared.common.lang.core.svn.SvnPath;
import app.svn.remote.Logger;
import shared.common.lang.core.util.MergeInfoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commit.ChangeContext;
import org.tmatesoft.translator.commit.CommitMetadata;
import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.NodeEntry;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.commit.plan.CommitPlan;
import org.tmatesoft.translator.commit.plan.NodeInfo;
import org.tmatesoft.translator.commit.plan.PlanGraphBuilder;
import org.tmatesoft.translator.commit.svn.CommitTask;
import org.tmatesoft.translator.commit.svn.CreateAction;
import org.tmatesoft.translator.commit.svn.NodeMapping;
import org.tmatesoft.translator.commit.svn.PathAncestry;
import org.tmatesoft.translator.commit.svn.SvnChange;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.NodeIndex;
import org.tmatesoft.translator.sync.TranslationLayout;

public class CommitPlanner {

    private final CommitProcessor context;
    /**
     * Tasks planned in an earlier round but not yet returned; nextCommit takes them out one per
     * call with poll.
     */
    private final PendingCommits pending;

    CommitPlanner(CommitProcessor context) {
        this.context = context;
        this.pending = new PendingCommits();
    }

    /**
     * Tests the same three conditions as nextCommit in the same order, so nextCommit returns null
     * only when this returns false.
     */
    public boolean hasMoreChanges(ChangeContext changeContext) {
        if (!pending.isEmpty()) {
            return true;
        }

        return changeContext.hasNodeChanges() || changeContext.hasReferenceChanges();
    }

    /**
     * A new round must yield at least one task or Logger.check fails. Its first task is returned
     * at once and the rest stay queued for later calls.
     */
    public CommitTask nextCommit(ChangeContext changeContext) {
        if (!pending.isEmpty()) {
            return pending.poll();
        } else if (changeContext.hasNodeChanges()) {
            List<CommitTask> commits = planGitCommit(changeContext);
            Logger.check(!commits.isEmpty(), "Failed to find next git commit to send to svn");
            pending.addAll(commits);
            return pending.poll();
        } else if (changeContext.hasReferenceChanges()) {
            List<CommitTask> commits = planEntryChanges(changeContext);
            Logger.check(!commits.isEmpty(), "Failed to find git branch or tag modification to send to svn");
            pending.addAll(commits);
            return pending.poll();
        } else {
            return null;
        }
    }

    /**
     * The deconstructor is built from the same node set as the graph builder and is also handed to
     * it. The deconstructed plan must be resolved before any commit is built from it.
     */
    private List<CommitTask> planGitCommit(ChangeContext changeContext) {
        Set<NodeInfo> nodeInfos = collectNodeInfos(changeContext);

        PlanDeconstructor planDeconstructor = new SimplePlanDeconstructor(nodeInfos);
        PlanGraphBuilder graphConstructor = new PlanGraphBuilder(nodeInfos, changeContext, context, planDeconstructor, getLayout());
        CommitPlan plan = planDeconstructor.deconstruct(graphConstructor.build());
        Logger.check(plan.isResolved());

        return buildGitCommits(changeContext, plan);
    }

    private TranslationLayout getLayout() {
        return context.getLayout();
    }

    /**
     * The main reference commit is added first, so it is polled before the per-reference tasks
     * that follow.
     */
    private List<CommitTask> buildGitCommits(ChangeContext changeContext, CommitPlan plan) {
        List<CommitTask> commits = new ArrayList<CommitTask>();
        commits.add(buildReferenceCommit(changeContext, plan));
        commits.addAll(buildNodeCommits(changeContext, plan));
        return commits;
    }

    /**
     * Pairs each changed node with its converted info and the references bound to its path before
     * this round. collectRefs then receives the whole set, and only an unmodifiable view of it is
     * returned.
     */
    private Set<NodeInfo> collectNodeInfos(ChangeContext changeContext) {
        Set<NodeLocator> nodes = changeContext.getChangedNodes();
        Set<NodeInfo> nodeInfos = new HashSet<NodeInfo>(nodes.size());
        for (NodeLocator node : nodes) {
            ConvertedNode nodeInfo = context.findNodeInfo(node);
            Set<GitRefMapping> nodeBindings = changeContext.getPreviousBindings().getReferences(node.getPath());
            nodeInfos.add(new NodeInfo(node, nodeInfo, nodeBindings));
        }

        context.collectRefs(nodeInfos);
        return Collections.unmodifiableSet(nodeInfos);
    }

    /**
     * Id, date and author come from the plan's node info; a missing author ident stays null
     * instead of being formatted.
     */
    private CommitTask buildReferenceCommit(ChangeContext changeContext, CommitPlan plan) {
        ConvertedNode refInfo = plan.getNodeInfo();
        String id = refInfo.getId();
        Date date = refInfo.getDate();
        PersonIdent ident = refInfo.getAuthorIdent();
        String identText = ident == null ? null : context.formatIdent(ident);

        List<SvnChange> changes = buildCommitList(changeContext, plan);
        return new CommitTask(new CommitMetadata(id, identText, date), changes);
    }

    /**
     * Builds one task per reference bound to the plan. The builder returns null for a reference
     * with no matching creation or replacement, and such nulls are dropped, so the list can be
     * shorter than the binding set.
     */
    private List<CommitTask> buildNodeCommits(ChangeContext changeContext, CommitPlan plan) {
        Set<GitRefMapping> bindings = plan.getReferences();
        if (bindings.isEmpty()) {
            return Collections.emptyList();
        }

        List<CommitTask> commits = new ArrayList<CommitTask>(bindings.size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(changeContext, context, context);

        for (GitRefMapping binding : bindings) {
            CommitTask change = builder.buildChange(binding, plan);
            if (change != null) {
                commits.add(change);
            }
        }

        return commits;
    }

    /**
     * The primary change always comes first. Follow-ups are computed after it because each
     * follow-up check looks at whether the primary change is a replacement of the same reference.
     */
    private List<SvnChange> buildCommitList(ChangeContext changeContext, CommitPlan plan) {
        SvnChange primaryChange = buildPrimaryChange(changeContext, plan);
        List<SvnChange> followups = collectFollowUpChanges(changeContext, plan, primaryChange);
        List<SvnChange> commitList = new ArrayList<SvnChange>(followups.size() + 1);
        commitList.add(primaryChange);
        commitList.addAll(followups);
        return commitList;
    }

    /**
     * Picks one of three shapes. If there is a first parent and its path is still bound to the
     * main reference in the next bindings, the path is modified in place. If there is a first
     * parent but that binding is gone, the change copies from the parent's converted path and
     * revision. With no first parent, a plain add is built. Replace and add are then merged with a
     * delete of any path the next bindings still tie to the reference.
     */
    private SvnChange buildPrimaryChange(ChangeContext changeContext, CommitPlan plan) {
        BlobId mainRef = plan.getPath();
        GitRefMapping mainHeadRef = plan.getReference();

        NodeLocator primary = plan.getFirstParent();
        NodeIndex nextBindings = changeContext.getNextBindings();

        SvnChange mainChange;
        if (primary != null) {
            BlobId mainRefPrev = primary.getPath();
            // Evaluated before the branch, so a first parent without a converted path is rejected
            // even when the modify shape is chosen.
            SvnPath mainRefPrevSvnPath = Logger.requireNonNull(primary.getConvertedPath()).getSvnPath();
            if (nextBindings.getReferences(mainRefPrev).contains(mainHeadRef)) {
                mainChange = buildModifyChange(mainHeadRef, mainRef, mainRefPrev, calculateMergeInfo(plan));
            } else {
                mainChange = buildReplaceChange(mainHeadRef, mainRef, primary, mainRefPrev, mainRefPrevSvnPath, calculateMergeInfo(plan));
                mainChange = mergeWithExisting(changeContext, mainHeadRef, mainChange);
            }
        } else {
            mainChange = buildAddChange(mainHeadRef, mainRef, calculateMergeInfo(plan));
            mainChange = mergeWithExisting(changeContext, mainHeadRef, mainChange);
        }
        return mainChange;
    }

    /**
     * The delete found for the reference is the receiver of combine and the new change is its
     * argument. combine must not return null here.
     */
    private SvnChange mergeWithExisting(ChangeContext changeContext, GitRefMapping reference, SvnChange change) {
        SvnChange existingChange = findReferencingChange(changeContext, reference);
        if (existingChange == null) {
            return change;
        } else {
            return Logger.requireNonNull(existingChange.combine(change));
        }
    }

    /**
     * Returns a delete for the first path in the next bindings that lists the reference, or null.
     * If several paths list it, the iteration order of getPaths decides which one is used.
     */
    private SvnChange findReferencingChange(ChangeContext changeContext, GitRefMapping reference) {
        NodeIndex nextBindings = changeContext.getNextBindings();
        for (BlobId commit : nextBindings.getPaths()) {
            if (nextBindings.getReferences(commit).contains(reference)) {
                return buildDeleteChange(reference, commit, changeContext);
            }
        }

        return null;
    }

    private SvnChange buildModifyChange(GitRefMapping reference, BlobId mainRef, BlobId mainRefPrev, MergeInfoValue mergeInfo) {
        return SvnChange.modify(
                NodeMapping.between(mainRefPrev, mainRef),
                reference,
                new PathAncestry(mainRefPrev, mainRef),
                mergeInfo
        );
    }

    /**
     * Creates the new path as a copy of the previous Subversion path at the first parent's
     * converted revision. This is combined with a modify from the new path to itself that carries
     * the ancestry from the old path and the merge info.
     */
    private SvnChange buildReplaceChange(GitRefMapping headRef, BlobId mainRef,
                                         NodeLocator primary, BlobId mainRefPrev, SvnPath mainRefPrevSvnPath,
                                         MergeInfoValue mergeInfo) {
        return SvnChange.create(
                NodeMapping.fromOnly(mainRef),
                headRef,
                mainRefPrevSvnPath,
                primary.getConvertedPath().getRevision()
        ).combine(
                SvnChange.modify(
                        NodeMapping.between(mainRef, mainRef),
                        headRef,
                        new PathAncestry(mainRefPrev, mainRef),
                        mergeInfo
                )
        );
    }

    /**
     * Same shape as a replacement but without a copy source: a null path and revision -1 mark a
     * plain add, and the ancestry starts from the added path alone.
     */
    private SvnChange buildAddChange(GitRefMapping addedHeadRef, BlobId addedRef,
                                     MergeInfoValue mergeInfo) {
        return SvnChange.create(
                NodeMapping.fromOnly(addedRef),
                addedHeadRef,
                null,
                -1
        ).combine(
                SvnChange.modify(
                        NodeMapping.between(addedRef, addedRef),
                        addedHeadRef,
                        PathAncestry.of(addedRef),
                        mergeInfo
                )
        );
    }

    private SvnChange buildDeleteChange(GitRefMapping binding, BlobId commit, ChangeContext changeContext) {
        return SvnChange.delete(
                NodeMapping.withKind(commit, resolveAction(commit, changeContext)),
                binding
        );
    }

    private SvnChange buildNodeChange(GitRefMapping reference, NodeLocator node, ChangeContext changeContext) {
        return SvnChange.delete(
                NodeMapping.withKind(node.getPath(), resolveNodeAction(node, changeContext)),
                reference
        );
    }

    /**
     * CREATE only when no reference was bound to the path before this round. For example, a path
     * that previously held one branch binding gives NOT_CREATE.
     */
    private CreateAction resolveAction(BlobId path, ChangeContext changeContext) {
        if (changeContext.getPreviousBindings().getReferences(path).size() > 0) {
            return CreateAction.NOT_CREATE;
        } else {
            return CreateAction.CREATE;
        }
    }

    /**
     * A node with a reference count above zero is NOT_CREATE at once, without looking at the
     * previous bindings.
     */
    private CreateAction resolveNodeAction(NodeLocator node, ChangeContext changeContext) {
        if (node.getReferenceCount() > 0) {
            return CreateAction.NOT_CREATE;
        } else {
            return resolveAction(node.getPath(), changeContext);
        }
    }

    /**
     * Returns null for plans with at most one parent, so modify changes for ordinary commits carry
     * no merge info.
     */
    private MergeInfoValue calculateMergeInfo(CommitPlan plan) {
        return context.getMergeInfoLoader().buildMergeInfo(plan);
    }

    /**
     * Merge parents are processed in the order the plan gives them, and each appends its changes
     * to the same list.
     */
    private List<SvnChange> collectFollowUpChanges(ChangeContext changeContext, CommitPlan plan, SvnChange primaryChange) {
        List<NodeLocator> nodes = plan.getMergeParents();
        List<SvnChange> followups = new ArrayList<SvnChange>();
        for (NodeLocator node : nodes) {
            followups = appendNodeChanges(followups, changeContext, node, primaryChange);
        }

        return followups;
    }

    // Adds a change for every reference newly bound to the node that was bound nowhere before and that Git does
    // not keep, such as the shelf of a merged side line.
    private List<SvnChange> appendNodeChanges(List<SvnChange> followups, ChangeContext changeContext,
                                              NodeLocator node, SvnChange primaryChange) {
        NodeIndex nextBindings = changeContext.getNextBindings();
        NodeIndex previousBindings = changeContext.getPreviousBindings();

        Set<GitRefMapping> nextReferences = nextBindings.getReferences(node.getPath());
        Set<GitRefMapping> previousReferences = previousBindings.getReferences(node.getPath());
        for (GitRefMapping reference : nextReferences) {
            if (!previousReferences.contains(reference)) {
                // A reference that the primary change already replaces is skipped, so the same
                // reference is not changed twice in one commit.
                boolean replacedByPrimary = primaryChange.getMapping().getKind() == NodeChangeKind.REPLACEMENT
                        && primaryChange.getReference().equals(reference);
                // Also skipped are references bound to any path before this round and references
                // that already have a target binding.
                if (!replacedByPrimary && isUnclaimed(changeContext, reference)
                        && changeContext.getTargetBindings().getPath(reference) == null) {
                    followups.add(buildNodeChange(reference, node, changeContext));
                }
            }
        }

        return followups;
    }

    /**
     * True when no path in the previous bindings lists the reference. It scans every path and
     * every binding, so the cost grows with the total number of bindings.
     */
    private boolean isUnclaimed(ChangeContext changeContext, GitRefMapping reference) {
        NodeIndex previousBindings = changeContext.getPreviousBindings();

        for (BlobId path : previousBindings.getPaths()) {
            Set<GitRefMapping> bindings = previousBindings.getReferences(path);
            for (GitRefMapping binding : bindings) {
                if (binding.equals(reference)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Emits one task per entry in the reference change map, in the map's iteration order. Old and
     * new paths are passed on as they are, and the builder chooses creation, deletion or update
     * from which of them is null.
     */
    private List<CommitTask> planEntryChanges(ChangeContext changeContext) {
        List<CommitTask> commits = new ArrayList<CommitTask>(changeContext.getReferenceChanges().size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(changeContext, context, context);

        for (Map.Entry<GitRefMapping, NodeEntry> entry : changeContext.getReferenceChanges().entrySet()) {
            commits.add(builder.buildReferenceChange(entry.getKey(), entry.getValue().getOldPath(), entry.getValue().getNewPath()));
        }

        return commits;
    }
}
