/*
 * Builds Subversion commit tasks that create, delete or replace the directory of a Git branch, tag
 * or shelf. buildChange works from a node plan and handles only creation or replacement whose new
 * path equals the plan's path. buildReferenceChange works from raw old and new paths and picks
 * creation, deletion or update by which of them is null. Each task holds a single SvnChange and a
 * commit info whose author and date come from the shared resolver instances. A replacement is a
 * delete of the old path combined with a create of the new one.
 */
package org.tmatesoft.translator.commit.model;

import app.rebase.BlobId;
import shared.common.lang.core.svn.SvnPath;
import app.svn.remote.Logger;

import java.util.Collections;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.commit.ChangeContext;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;
import org.tmatesoft.translator.commit.NodeEntry;
import org.tmatesoft.translator.commit.NodeInfoProvider;
import org.tmatesoft.translator.commit.plan.NodePlan;
import org.tmatesoft.translator.commit.svn.AuthorResolver;
import org.tmatesoft.translator.commit.svn.CommitTask;
import org.tmatesoft.translator.commit.svn.CreateAction;
import org.tmatesoft.translator.commit.svn.DateResolver;
import org.tmatesoft.translator.commit.svn.NodeMapping;
import org.tmatesoft.translator.commit.svn.SvnChange;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.NodeIndex;

public class ReferenceChangeBuilder {

    private final ChangeContext changeContext;

    final NodeInfoProvider infoProvider;
    final Converter nodeStore;

    public ReferenceChangeBuilder(ChangeContext changeContext, Converter nodeStore, NodeInfoProvider infoProvider) {
        this.changeContext = changeContext;
        this.nodeStore = nodeStore;
        this.infoProvider = infoProvider;
    }

    /**
     * Returns null when the context has no change for the reference, when the change points to a
     * path other than the plan's, or when it is neither a creation nor a replacement.
     */
    public CommitTask buildChange(GitRefMapping reference, NodePlan plan) {
        NodeEntry referenceChange = changeContext.getReferenceChange(reference);
        if (referenceChange == null) {
            return null;
        }
        if (!plan.getPath().equals(referenceChange.getNewPath())) {
            return null;
        }

        if (referenceChange.isCreated()) {
            // For the new side, the copy source, node info and parents all come from the plan.
            return buildCreation(reference, new ReferenceNode(this, plan.getPath(), plan.getCopySource(), plan.getNodeInfo(), plan.getParentNodes()));
        } else if (referenceChange.isReplaced()) {
            BlobId oldReferenceNode = Logger.requireNonNull(referenceChange.getOldPath());
            // The old side is known only by its path; no copy source, info or parents are given
            // for it.
            return buildUpdate(reference, new ReferenceNode(this, oldReferenceNode, null, null, null), new ReferenceNode(this, plan.getPath(), plan.getCopySource(), plan.getNodeInfo(), plan.getParentNodes()));
        } else {
            // the reference was neither created nor replaced
            return null;
        }
    }

    /**
     * Each null pattern matches exactly one branch, and both being null raises InternalError. The
     * nodes built here are given only a path, with null for everything else.
     */
    public CommitTask buildReferenceChange(GitRefMapping reference, BlobId oldReferenceNode, BlobId newReferenceNode) {
        CommitTask task;
        if (isCreation(oldReferenceNode, newReferenceNode)) {
            BlobId newReferenceNode2 = Logger.requireNonNull(newReferenceNode);
            task = buildCreation(reference, new ReferenceNode(this, newReferenceNode2, null, null, null));
        } else if (isDeletion(oldReferenceNode, newReferenceNode)) {
            BlobId oldReferenceNode2 = Logger.requireNonNull(oldReferenceNode);
            task = buildDeletion(reference, new ReferenceNode(this, oldReferenceNode2, null, null, null));
        } else if (isUpdate(oldReferenceNode, newReferenceNode)) {
            BlobId oldReferenceNode2 = Logger.requireNonNull(oldReferenceNode);
            BlobId newReferenceNode2 = Logger.requireNonNull(newReferenceNode);
            task = buildUpdate(reference, new ReferenceNode(this, oldReferenceNode2, null, null, null), new ReferenceNode(this, newReferenceNode2, null, null, null));
        } else {
            throw new InternalError("newReferenceNode and oldReferenceNode shouldn't be null simultaneously");
        }

        return task;
    }

    private boolean isCreation(BlobId oldReferenceNode, BlobId newReferenceNode) {
        return oldReferenceNode == null && newReferenceNode != null;
    }

    private boolean isDeletion(BlobId oldReferenceNode, BlobId newReferenceNode) {
        return oldReferenceNode != null && newReferenceNode == null;
    }

    private boolean isUpdate(BlobId oldReferenceNode, BlobId newReferenceNode) {
        return oldReferenceNode != null && newReferenceNode != null;
    }

    /**
     * Without a copy source the task is a plain add, marked by a null path and revision -1.
     * Otherwise the converted path and revision become the copy origin, which the commit message
     * also shows.
     */
    private CommitTask buildCreation(GitRefMapping reference, ReferenceNode newNode) {
        ConvertedPath nodePath = newNode.getCopySource();
        SvnPath copyPath;
        long copyRev;
        if (nodePath == null) {
            copyPath = null;
            copyRev = -1;
        } else {
            copyPath = nodePath.getSvnPath();
            copyRev = nodePath.getRevision();
        }

        SvnChange referenceChange = createChangeNode(reference, newNode, copyPath, copyRev);

        PersonIdent authorIdent = getAuthorResolver().forCreation(reference, newNode.getNodeInfo());
        Date commitDate = getDateResolver().forCreation(reference, newNode.getNodeInfo());
        ChangeType changeType = ChangeType.CREATION;

        ReferenceChangeSvnCommitInfo statusInfo = new ReferenceChangeSvnCommitInfo(changeType, reference, authorIdent, commitDate, copyPath, copyRev);
        return new CommitTask(statusInfo, Collections.singletonList(referenceChange));
    }

    /**
     * A deletion has no copy origin, so the commit info gets null and -1.
     */
    private CommitTask buildDeletion(GitRefMapping reference, ReferenceNode oldNode) {
        SvnChange referenceChange = createDeletionNode(reference, oldNode);

        Date commitDate = getDateResolver().forDeletion(reference, oldNode.getNodeInfo());
        PersonIdent authorIdent = getAuthorResolver().forDeletion(reference, oldNode.getNodeInfo());
        ChangeType changeType = ChangeType.DELETION;

        ReferenceChangeSvnCommitInfo statusInfo = new ReferenceChangeSvnCommitInfo(changeType, reference, authorIdent, commitDate, null, -1);
        return new CommitTask(statusInfo, Collections.singletonList(referenceChange));
    }

    /**
     * The copy origin comes only from the new node. The delete of the old path is the receiver of
     * combine, so the one change in the task carries both steps.
     */
    private CommitTask buildUpdate(GitRefMapping reference, ReferenceNode oldNode, ReferenceNode newNode) {
        ConvertedPath newNodePath = newNode.getCopySource();
        SvnPath replaceCopyPath;
        long replaceCopyRev;
        if (newNodePath == null) {
            replaceCopyPath = null;
            replaceCopyRev = -1;
        } else {
            replaceCopyPath = newNodePath.getSvnPath();
            replaceCopyRev = newNodePath.getRevision();
        }

        SvnChange deletionReference = createDeletionNode(reference, oldNode);
        SvnChange creationReference = createChangeNode(reference, newNode, replaceCopyPath, replaceCopyRev);
        SvnChange replacementReference = deletionReference.combine(creationReference);

        PersonIdent authorIdent = getAuthorResolver().forUpdate(reference, oldNode.getNodeInfo(), newNode.getNodeInfo());
        Date commitDate = getDateResolver().forUpdate(reference, oldNode.getNodeInfo(), newNode.getNodeInfo());
        ChangeType changeType = ChangeType.UPDATE;

        ReferenceChangeSvnCommitInfo statusInfo = new ReferenceChangeSvnCommitInfo(changeType, reference, authorIdent, commitDate, replaceCopyPath, replaceCopyRev);
        return new CommitTask(statusInfo, Collections.singletonList(replacementReference));
    }

    /**
     * Static and package-visible because it uses only its arguments and none of the builder's
     * context.
     */
    static SvnChange createChangeNode(GitRefMapping reference, ReferenceNode newNode, SvnPath copyPath, long copyRev) {
        return SvnChange.create(NodeMapping.fromOnly(newNode.getPath()), reference, copyPath, copyRev);
    }

    private SvnChange createDeletionNode(GitRefMapping reference, ReferenceNode oldNode) {
        CreateAction kind = resolveCreateAction(oldNode);
        NodeMapping mapping = NodeMapping.withKind(oldNode.getPath(), kind);
        return SvnChange.delete(mapping, reference);
    }

    /**
     * NOT_CREATE when any reference was bound to the old path before this round. Otherwise it is
     * CREATE unless the node has a non-empty parent list. For example, no previous bindings and
     * two parents gives NOT_CREATE; no previous bindings and no parent list gives CREATE.
     */
    private CreateAction resolveCreateAction(ReferenceNode oldNode) {
        NodeIndex previousBindings = changeContext.getPreviousBindings();
        boolean hasPreviousBindings = previousBindings.getReferences(oldNode.getPath()).size() > 0;
        if (hasPreviousBindings) {
            return CreateAction.NOT_CREATE;
        }

        if (!oldNode.hasParentNodes()) {
            return CreateAction.CREATE;
        }
        return oldNode.getParentNodes().size() == 0 ? CreateAction.CREATE : CreateAction.NOT_CREATE;
    }

    private AuthorResolver getAuthorResolver() {
        return AuthorResolver.INSTANCE;
    }

    private DateResolver getDateResolver() {
        return DateResolver.INSTANCE;
    }
}
