/*
 * run() drives a push. It narrows the Git refs to those the filter accepts, reads where the refs
 * stand in Subversion, and walks the unsent commits between the two. A CommitPlanner then hands
 * out one CommitTask at a time: send() turns the task into a single revision, and record() updates
 * the shared ChangeContext, the converter and the mirror refs so that the planner's next call sees
 * the new state. nodeIndex, filter, refCollector and layout must all be set before run(), since it
 * reads each of them.
 */
package org.tmatesoft.translator.mapping;

import app.errors.AppException;
import app.errors.ConflictException;
import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.CommitOperation;
import app.rebase.FetchReporter;
import app.svn.merge.DeltaEditor;
import app.svn.remote.CommitListener;
import app.svn.remote.RemoteAccess;
import com.gitlib.internal.core.repo.GitConnection;
import engine.core.git.internal.model.LogCallback;
import shared.common.lang.core.svn.SvnPath;
import shared.common.lang.core.util.ident.IdentFormatter;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.commit.ChangeContext;
import org.tmatesoft.translator.commit.ConvertedNode;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.commit.model.CommitPlanner;
import org.tmatesoft.translator.commit.model.CommitProcessor;
import org.tmatesoft.translator.commit.model.MergeInfoLoader;
import org.tmatesoft.translator.commit.model.NodeChangeKind;
import org.tmatesoft.translator.commit.svn.CommitInfoProvider;
import org.tmatesoft.translator.commit.svn.CommitTask;
import org.tmatesoft.translator.commit.svn.SvnChange;
import org.tmatesoft.translator.sync.LayoutFilter;
import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * Sends the Git commits and ref changes of a mirror to Subversion: one revision per planned
 * commit task, made through the engine's commit operation. Each sent commit is recorded with the converter, each
 * ref's mirror ref (refs/svn/root/...) is moved to where the ref now stands in Subversion, and the
 * remote's last fetched revision follows the revisions made, which Git then already has.
 */
public class SyncBuilder {

    /**
     * Supplies the Git repository, the converter that records which commits were sent as which
     * revisions, and the Subversion remote.
     */
    private final GitConnection repository;
    private IdentFormatter formatter;
    private RefResolver refCollector;
    private NodeIndex nodeIndex;
    private LayoutFilter filter;
    private TranslationLayout layout;
    private boolean metadataEnabled;

    public SyncBuilder(GitConnection repository) {
        this.repository = repository;
    }

    public void setFormatter(IdentFormatter formatter) {
        this.formatter = formatter;
    }

    /** Reads where the refs stood in Subversion when the push began. */
    public void setRefCollector(RefResolver refCollector) {
        this.refCollector = refCollector;
    }

    /** Where Git has the refs: what Subversion is brought to. */
    public void setNodeIndex(NodeIndex nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public void setFilter(LayoutFilter filter) {
        this.filter = filter;
    }

    public void setLayout(TranslationLayout layout) {
        this.layout = layout;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public void run(LogCallback callback) {
        Repository git = repository.getRepository();
        Converter converter = repository.getConverter();
        RemoteAccess svn = repository.getSvnRemote();

        NodeIndexBuilder targets = new NodeIndexBuilder();
        // Refs the filter rejects are left out of the target, so neither the walk nor the planner
        // sees them.
        for (GitRefMapping mapping : nodeIndex.getMappings()) {
            if (filter.accepts(mapping)) {
                targets.add(mapping, nodeIndex.getPath(mapping));
            }
        }
        NodeIndex target = targets.build();
        // Where Subversion's refs stand now; its commits bound the walk below, and the context
        // compares it with the target.
        NodeIndex previous = refCollector.collectRefs(repository);

        // Filled by collectChangedNodes() and then handed to the processor, so both work from the
        // same set of walked commits.
        Set<ConvertedNode> walked = new LinkedHashSet<ConvertedNode>();
        ChangeContext context = new ChangeContext(previous, target, collectChangedNodes(git, converter, previous, target, walked));
        CommitProcessor processor = new CommitProcessor(git, converter, formatter, new MergeInfoLoader(svn), layout, context, walked);
        CommitPlanner planner = processor.createPlanner();
        // Each pass sends one revision and records it before the planner is asked again, because
        // the planner reads the context that record() changes.
        while (planner.hasMoreChanges(context)) {
            CommitTask task = planner.nextCommit(context);
            long revision = send(task, processor, svn);
            record(task, revision, context, processor);
            // Moved forward after each revision, so the next send() uses it as head and a later
            // fetch doesn't bring back revisions that this push made.
            svn.updateLastFetched(revision);
            callback.onChange(revision, getSvnPath(task.getChanges().get(0).getReference()), true, ChangeKinds.TRACKED, revision);
        }
        callback.onFinish();
    }

    /** The commits that Git's refs reach and that have not been sent, parents first. */
    private Set<NodeLocator> collectChangedNodes(Repository git, Converter converter, NodeIndex previous, NodeIndex target, Set<ConvertedNode> walked) {
        RevWalk walk = new RevWalk(git);
        try {
            // TOPO reversed yields parents before children, so each commit is planned after the
            // commits it builds on.
            walk.sort(RevSort.TOPO);
            walk.sort(RevSort.REVERSE, true);
            for (BlobId tip : target.getPaths()) {
                walk.markStart(walk.parseCommit(tip.getObjectId()));
            }
            // Commits reachable from where Subversion's refs already stand are excluded from the
            // walk.
            for (BlobId tip : previous.getPaths()) {
                walk.markUninteresting(walk.parseCommit(tip.getObjectId()));
            }
            Set<NodeLocator> changed = new LinkedHashSet<NodeLocator>();
            for (RevCommit commit : walk) {
                BlobId id = BlobId.of(commit);
                // A commit that the converter already records, for example one sent earlier under
                // another ref, is not collected again even though the walk reaches it.
                if (converter.findConvertedPath(id) == null) {
                    changed.add(new NodeLocator(id, null, previous.getReferences(id).size()));
                    walked.add(new ConvertedNode(commit));
                }
            }
            return changed;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            // Frees the walk's object cache even when parsing a commit throws.
            walk.release();
        }
    }

    /**
     * Makes one revision through the engine's commit operation: the first change's directory is
     * changed, made (as a copy, which replaces an existing one) or deleted; the directories of
     * the other changes are deleted in the same revision.
     */
    private long send(CommitTask task, CommitProcessor processor, RemoteAccess svn) {
        CommitInfoProvider info = task.getInfo();
        SvnChange primary = task.getChanges().get(0);
        String message = info.formatMessage(layout);
        // A task without a message of its own takes the message of the primary change's commit.
        if (message == null) {
            message = processor.findReferenceInfo(primary.getMapping().getNode()).getMessage();
        }

        // A deletion before a creation needs no part of its own: the copy replaces the directory.
        SvnChange creation = null;
        SvnChange modification = null;
        // When a kind appears more than once among the parts, the last part of that kind wins.
        for (SvnChange part : primary.getParts()) {
            NodeChangeKind kind = part.getMapping().getKind();
            if (kind == NodeChangeKind.ADDITION) {
                creation = part;
            } else if (kind == NodeChangeKind.MODIFICATION) {
                modification = part;
            }
        }
        String path = getSvnPath(primary.getReference());
        // Pairs the Subversion directory with its mirror ref in path:ref form, which Change.parse
        // reads.
        Change target = Change.parse(path + ":" + getMirrorRef(primary.getReference()));
        // Serves as the base revision for creations and deletions; run() advances it after each
        // revision this method makes.
        long head = svn.getLastFetchedRevision();

        String copyPath = null;
        long copyRevision = -1;
        if (creation != null) {
            ConvertedPath converted = processor.findConvertedPath(creation.getMapping().getNode());
            // A copy source named by the task takes precedence over the revision the commit itself
            // was first sent as.
            if (creation.getCopyPath() != null) {
                copyPath = creation.getCopyPath().getPath();
                copyRevision = creation.getCopyRevision();
            } else if (converted != null) {
                copyPath = converted.getSvnPath().getPath();
                copyRevision = converted.getRevision();
            }
        }
        // For a modification, the content sent is the difference between the old and the new
        // commit's trees; treeOf() gives the empty tree for a null commit.
        BlobId from = modification == null ? null : treeOf(processor, modification.getAncestry().getPrevious());
        BlobId to = modification == null ? null : treeOf(processor, modification.getAncestry().getPath());

        CommitOperation operation;
        // Four cases: copy from an existing revision, create from nothing, change an existing
        // directory, or delete only.
        if (copyPath != null) {
            operation = new CommitOperation(repository.getSource(), svn, from, to, Change.parse(copyPath + ":" + target.getBranch().getName()), copyRevision);
            operation.setCopySource(target);
            operation.setCopyRevision(copyRevision);
            operation.setAllowExisting(true);
            operation.setRecursive(modification == null);
        } else if (creation != null) {
            operation = new CommitOperation(repository.getSource(), svn, from, to, Change.parse(":" + target.getBranch().getName()), head);
            operation.setWorkingLocation(svn.getRootUrl().appendPath(path));
            operation.setFetchParents(true);
        } else if (modification != null) {
            // Runs before committing, so a directory that changed in Subversion since its commit
            // was sent throws ConflictException instead of being overwritten.
            checkUpToDate(svn, path, modification.getAncestry().getPrevious(), processor);
            // The base revision is the one the previous commit was sent as, not head.
            operation = new CommitOperation(repository.getSource(), svn, from, to, target, processor.findConvertedPath(modification.getAncestry().getPrevious()).getRevision());
        } else {
            // With neither an addition nor a modification, the revision only deletes, and both
            // trees are empty.
            operation = new CommitOperation(repository.getSource(), svn, BlobId.none(), BlobId.none(), target, head);
            operation.setDeleteOnly(true);
        }
        // Merge info is taken only from a modification part; the property is set in the same
        // revision as the content.
        final String mergeInfo = modification == null || modification.getMergeInfo() == null ? null : modification.getMergeInfo().format();
        if (mergeInfo != null) {
            operation.setListener(new CommitListener() {
                public void onEditorReady(DeltaEditor editor) {
                    editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(mergeInfo));
                }
            });
        }
        Set<String> deletions = new LinkedHashSet<String>();
        // The remaining changes' directories are handed over as change lists; the set keeps each
        // path once even when two refs share one directory.
        for (SvnChange change : task.getChanges().subList(1, task.getChanges().size())) {
            deletions.add(getSvnPath(change.getReference()));
        }
        if (!deletions.isEmpty()) {
            operation.setChangeLists(deletions);
        }
        operation.setCommitMessage(message);
        operation.setUsername(info.formatIdent(formatter));
        operation.setCommitDate(info.getDate());
        operation.end(FetchReporter.NONE);
        long revision = operation.getCommittedRevision();
        // -1 means no revision was made; head is returned then, so updateLastFetched() doesn't
        // move backwards.
        return revision == -1 ? head : revision;
    }

    /** A directory changed after the revision its commit stands at holds changes Git lacks. */
    private void checkUpToDate(RemoteAccess svn, String path, BlobId previous, CommitProcessor processor) {
        ConvertedPath converted = processor.findConvertedPath(previous);
        SVNRepository session = svn.getRepository();
        try {
            // Pointed at the repository root because path is rooted there.
            session.setLocation(session.getRepositoryRoot(true), false);
            // Revision -1 asks for HEAD; a null entry means the directory doesn't exist, which is
            // no conflict.
            SVNDirEntry entry = session.info(path, -1);
            // For example, previous commit sent as r10 and directory last changed in r12:
            // Subversion holds a change that Git lacks, so the push stops.
            if (entry != null && entry.getRevision() > converted.getRevision()) {
                throw new ConflictException(String.format("Subversion path '/%s' was changed in r%d, after r%d that commit %s was sent as; fetch the new revisions first.",
                        path, entry.getRevision(), converted.getRevision(), previous.getName()));
            }
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            session.closeSession();
        }
    }

    /** The tree of commit; without a commit, the empty tree. */
    private BlobId treeOf(CommitProcessor processor, BlobId commit) {
        if (commit != null) {
            return BlobId.of(processor.findReferenceInfo(commit).getTree());
        }
        ObjectInserter inserter = repository.getRepository().newObjectInserter();
        try {
            // Zero bytes as a tree always gives Git's empty tree id; flush() makes sure the object
            // is actually stored before it is used.
            ObjectId empty = inserter.insert(Constants.OBJ_TREE, new byte[0]);
            inserter.flush();
            return BlobId.of(empty);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    /** Moves the refs of the task's changes in the context, the converter and the mirror refs. */
    private void record(CommitTask task, long revision, ChangeContext context, CommitProcessor processor) {
        for (SvnChange change : task.getChanges()) {
            for (SvnChange part : change.getParts()) {
                GitRefMapping reference = part.getReference();
                // A deleted ref is unbound in the context and its mirror ref removed, so the next
                // planner call no longer sees it.
                if (part.getMapping().getKind() == NodeChangeKind.DELETION) {
                    context.bind(reference, null);
                    updateMirrorRef(reference, null);
                    continue;
                }
                BlobId node = part.getMapping().getNode();
                // Only the first sending records a commit, so a commit on several refs keeps the
                // directory and revision it was first sent under.
                if (processor.findConvertedPath(node) == null) {
                    processor.recordConversion(node, new ConvertedPath(new SvnPath(getSvnPath(reference)), revision));
                }
                // Context, converter and mirror ref are all updated before the planner's next
                // call, which reads the context.
                context.markConverted(node);
                context.bind(reference, node);
                updateMirrorRef(reference, node);
            }
        }
    }

    private void updateMirrorRef(GitRefMapping reference, BlobId commit) {
        try {
            RefUpdate update = repository.getRepository().updateRef(getMirrorRef(reference));
            // Forced, since a mirror ref may have to move to a commit that doesn't descend from
            // the old one.
            update.setForceUpdate(true);
            if (commit == null) {
                update.delete();
            } else {
                update.setNewObjectId(commit.getObjectId());
                update.update();
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /** The ref under refs/svn/root/ that tells where a ref stands in Subversion. */
    private String getMirrorRef(GitRefMapping reference) {
        // Goes from the ref to its bound path in the layout, then to that path's Change in layout
        // form, whose branch name is the mirror ref.
        String path = layout.findRefBinding(reference.getName(), reference.getType()).getPath();
        return layout.toLayout().findChange(path).getBranch().getName();
    }

    /** The Subversion directory of a ref, from the repository root. */
    private String getSvnPath(GitRefMapping reference) {
        // Uses the same binding lookup as getMirrorRef(), so the directory and its mirror ref
        // always come from one binding.
        return layout.rootedPath(layout.findRefBinding(reference.getName(), reference.getType()).getPath());
    }
}
