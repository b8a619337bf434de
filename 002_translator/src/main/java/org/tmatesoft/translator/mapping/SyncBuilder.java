package org.tmatesoft.translator.mapping;

import app.errors.AppException;
import app.errors.ConflictException;
import app.rebase.BlobId;
import app.svn.remote.RemoteAccess;
import com.gitlib.internal.core.repo.GitConnection;
import engine.core.git.internal.model.LogCallback;
import shared.common.lang.core.svn.SvnPath;
import shared.common.lang.core.util.ident.IdentFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.ISVNEditor;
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
import org.tmatesoft.translator.sync.RepositoryLayout2;

/**
 * Sends the Git commits and ref changes of a mirror to Subversion: one revision per planned
 * commit task, made through a commit editor. Each sent commit is recorded with the converter, each
 * ref's mirror ref (refs/svn/root/...) is moved to where the ref now stands in Subversion, and the
 * remote's last fetched revision follows the revisions made, which Git then already has.
 */
public class SyncBuilder {

    private final GitConnection repository;
    private IdentFormatter formatter;
    private RefResolver refCollector;
    private NodeIndex nodeIndex;
    private LayoutFilter filter;
    private RepositoryLayout2 layout;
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

    public void setLayout(RepositoryLayout2 layout) {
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
        for (GitRefMapping mapping : nodeIndex.getMappings()) {
            if (filter.accepts(mapping)) {
                targets.add(mapping, nodeIndex.getPath(mapping));
            }
        }
        NodeIndex target = targets.build();
        NodeIndex previous = refCollector.collectRefs(repository);

        Set<ConvertedNode> walked = new LinkedHashSet<ConvertedNode>();
        ChangeContext context = new ChangeContext(previous, target, collectChangedNodes(git, converter, previous, target, walked));
        CommitProcessor processor = new CommitProcessor(git, converter, formatter, new MergeInfoLoader(svn), layout, context, walked);
        CommitPlanner planner = processor.createPlanner();
        while (planner.hasMoreChanges(context)) {
            CommitTask task = planner.nextCommit(context);
            long revision = send(task, processor, svn);
            record(task, revision, context, processor);
            svn.updateLastFetched(revision);
            callback.onChange(revision, getSvnPath(task.getChanges().get(0).getReference()), true, ChangeKinds.TRACKED, revision);
        }
        callback.onFinish();
    }

    /** The commits that Git's refs reach and that have not been sent, parents first. */
    private Set<NodeLocator> collectChangedNodes(Repository git, Converter converter, NodeIndex previous, NodeIndex target, Set<ConvertedNode> walked) {
        RevWalk walk = new RevWalk(git);
        try {
            walk.sort(RevSort.TOPO);
            walk.sort(RevSort.REVERSE, true);
            for (BlobId tip : target.getPaths()) {
                walk.markStart(walk.parseCommit(tip.getObjectId()));
            }
            for (BlobId tip : previous.getPaths()) {
                walk.markUninteresting(walk.parseCommit(tip.getObjectId()));
            }
            Set<NodeLocator> changed = new LinkedHashSet<NodeLocator>();
            for (RevCommit commit : walk) {
                BlobId id = BlobId.of(commit);
                if (converter.findConvertedPath(id) == null) {
                    changed.add(new NodeLocator(id, null, previous.getReferences(id).size()));
                    walked.add(new ConvertedNode(commit));
                }
            }
            return changed;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }

    private long send(CommitTask task, CommitProcessor processor, RemoteAccess svn) {
        CommitInfoProvider info = task.getInfo();
        String message = info.formatZone(layout);
        if (message == null) {
            message = processor.findReferenceInfo(task.getChanges().get(0).getMapping().getNode()).getMessage();
        }
        String author = info.formatIdent(formatter);
        Date date = info.getDate();

        SVNRepository session = svn.getRepository();
        try {
            session.setLocation(session.getRepositoryRoot(true), false);
            if (author != null) {
                session.setAuthenticationManager(new BasicAuthenticationManager(author, ""));
            }
            SVNProperties revisionProperties = new SVNProperties();
            if (date != null) {
                revisionProperties.put("svn:date", SVNDate.formatDate(date));
            }
            long head = session.getLatestRevision();
            ISVNEditor editor = session.getCommitEditor(message, null, false, revisionProperties, null);
            try {
                new EditorDrive(session, editor, head, processor).send(task);
                SVNCommitInfo commitInfo = editor.closeEdit();
                return commitInfo == null ? head : commitInfo.getNewRevision();
            } catch (SVNException e) {
                editor.abortEdit();
                throw e;
            } catch (RuntimeException e) {
                editor.abortEdit();
                throw e;
            }
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            session.closeSession();
        }
    }

    /** Moves the refs of the task's changes in the context, the converter and the mirror refs. */
    private void record(CommitTask task, long revision, ChangeContext context, CommitProcessor processor) {
        for (SvnChange change : task.getChanges()) {
            for (SvnChange part : change.getParts()) {
                GitRefMapping reference = part.getReference();
                if (part.getMapping().getKind() == NodeChangeKind.DELETION) {
                    context.bind(reference, null);
                    updateMirrorRef(reference, null);
                    continue;
                }
                BlobId node = part.getMapping().getNode();
                if (processor.findConvertedPath(node) == null) {
                    processor.recordConversion(node, new ConvertedPath(new SvnPath(getSvnPath(reference)), revision));
                }
                context.markConverted(node);
                context.bind(reference, node);
                updateMirrorRef(reference, node);
            }
        }
    }

    private void updateMirrorRef(GitRefMapping reference, BlobId commit) {
        String path = layout.findRefBinding(reference.getName(), reference.getType()).getPath();
        String mirrorRef = layout.toLayout().findChange(path).getBranch().getName();
        try {
            RefUpdate update = repository.getRepository().updateRef(mirrorRef);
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

    /** The Subversion directory of a ref, from the repository root. */
    private String getSvnPath(GitRefMapping reference) {
        return layout.rootedPath(layout.findRefBinding(reference.getName(), reference.getType()).getPath());
    }

    /**
     * One editor drive: keeps the open directories as a stack and knows which directories exist,
     * asking Subversion only about those outside the trees it sends.
     */
    private class EditorDrive {

        private final SVNRepository session;
        private final ISVNEditor editor;
        private final long head;
        private final CommitProcessor processor;
        private final Deque<String> openDirs = new ArrayDeque<String>();
        private final Set<String> existing = new HashSet<String>();
        private final Set<String> deleted = new HashSet<String>();

        EditorDrive(SVNRepository session, ISVNEditor editor, long head, CommitProcessor processor) {
            this.session = session;
            this.editor = editor;
            this.head = head;
            this.processor = processor;
        }

        void send(CommitTask task) throws SVNException {
            editor.openRoot(head);
            openDirs.push("");
            existing.add("");
            for (SvnChange change : task.getChanges()) {
                for (SvnChange part : change.getParts()) {
                    send(part);
                }
            }
            while (!openDirs.isEmpty()) {
                editor.closeDir();
                openDirs.pop();
            }
        }

        private void send(SvnChange part) throws SVNException {
            String path = getSvnPath(part.getReference());
            NodeChangeKind kind = part.getMapping().getKind();
            if (kind == NodeChangeKind.DELETION) {
                openDir(parent(path));
                editor.deleteEntry(path, head);
                existing.remove(path);
                deleted.add(path);
            } else if (kind == NodeChangeKind.ADDITION) {
                openDir(parent(path));
                String copyPath = part.getCopyPath() == null ? null : part.getCopyPath().getPath();
                long copyRevision = part.getCopyRevision();
                ConvertedPath converted = processor.findConvertedPath(part.getMapping().getNode());
                if (copyPath == null && converted != null) {
                    copyPath = converted.getSvnPath().getPath();
                    copyRevision = converted.getRevision();
                }
                editor.addDir(path, copyPath == null ? null : "/" + copyPath, copyRevision);
                openDirs.push(path);
                existing.add(path);
            } else {
                BlobId previous = part.getAncestry().getPrevious();
                if (!existing.contains(path)) {
                    checkUpToDate(path, previous);
                }
                openDir(path);
                sendTrees(treeOf(previous), treeOf(part.getAncestry().getPath()), path);
                String mergeInfo = part.getMergeInfo() == null ? null : part.getMergeInfo().format();
                if (mergeInfo != null) {
                    openDir(path);
                    editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(mergeInfo));
                }
            }
        }

        /** A directory changed after the revision its commit stands at holds changes Git lacks. */
        private void checkUpToDate(String path, BlobId previous) throws SVNException {
            ConvertedPath converted = previous == null ? null : processor.findConvertedPath(previous);
            SVNDirEntry entry = session.info(path, head);
            if (entry != null) {
                existing.add(path);
            }
            if (converted != null && entry != null && entry.getRevision() > converted.getRevision()) {
                throw new ConflictException(String.format("Subversion path '/%s' was changed in r%d, after r%d that commit %s was sent as; fetch the new revisions first.",
                        path, entry.getRevision(), converted.getRevision(), previous.getName()));
            }
        }

        private ObjectId treeOf(BlobId commit) {
            return commit == null ? null : processor.findReferenceInfo(commit).getTree();
        }

        /** Sends the difference between two trees (null for an empty one) under dir. */
        private void sendTrees(ObjectId from, ObjectId to, String dir) throws SVNException {
            Repository git = repository.getRepository();
            TreeWalk walk = new TreeWalk(git);
            try {
                if (from == null) {
                    walk.addTree(new EmptyTreeIterator());
                } else {
                    walk.addTree(from);
                }
                walk.addTree(to);
                walk.setFilter(TreeFilter.ANY_DIFF);
                while (walk.next()) {
                    String path = dir.isEmpty() ? walk.getPathString() : dir + "/" + walk.getPathString();
                    FileMode oldMode = walk.getFileMode(0);
                    FileMode newMode = walk.getFileMode(1);
                    boolean oldTree = oldMode == FileMode.TREE;
                    boolean newTree = newMode == FileMode.TREE;
                    boolean oldFile = isFile(oldMode);
                    boolean newFile = isFile(newMode);
                    if (oldTree) {
                        existing.add(path);
                    }
                    if ((oldTree && !newTree) || (oldFile && !newFile)) {
                        openDir(dir);
                        editor.deleteEntry(path, head);
                    }
                    if (newTree) {
                        openDir(dir);
                        if (!oldTree) {
                            editor.addDir(path, null, -1);
                            openDirs.push(path);
                            existing.add(path);
                        }
                        sendTrees(oldTree ? walk.getObjectId(0) : null, walk.getObjectId(1), path);
                    } else if (newFile) {
                        openDir(dir);
                        sendFile(path, oldFile, oldMode, newMode, walk.getObjectId(1));
                    }
                }
            } catch (IOException e) {
                throw AppException.wrap(e);
            } finally {
                walk.release();
            }
        }

        private boolean isFile(FileMode mode) {
            return mode == FileMode.REGULAR_FILE || mode == FileMode.EXECUTABLE_FILE || mode == FileMode.SYMLINK;
        }

        private void sendFile(String path, boolean exists, FileMode oldMode, FileMode newMode, ObjectId blob) throws SVNException, IOException {
            if (exists) {
                editor.openFile(path, head);
            } else {
                editor.addFile(path, null, -1);
            }
            if ((newMode == FileMode.EXECUTABLE_FILE) != (oldMode == FileMode.EXECUTABLE_FILE)) {
                editor.changeFileProperty(path, "svn:executable", newMode == FileMode.EXECUTABLE_FILE ? SVNPropertyValue.create("*") : null);
            }
            if ((newMode == FileMode.SYMLINK) != (oldMode == FileMode.SYMLINK)) {
                editor.changeFileProperty(path, "svn:special", newMode == FileMode.SYMLINK ? SVNPropertyValue.create("*") : null);
            }
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            editor.applyTextDelta(path, null);
            OutputStream out = new DigestOutputStream(editor.textDeltaChunk(path, null), md5);
            try {
                if (newMode == FileMode.SYMLINK) {
                    out.write("link ".getBytes("UTF-8"));
                }
                repository.getRepository().open(blob).copyTo(out);
            } finally {
                out.close();
            }
            editor.textDeltaEnd(path);
            StringBuilder checksum = new StringBuilder();
            for (byte b : md5.digest()) {
                checksum.append(String.format("%02x", b & 0xff));
            }
            editor.closeFile(path, checksum.toString());
        }

        /** Makes dir the innermost open directory, opening or adding the directories on the way. */
        private void openDir(String dir) throws SVNException {
            while (!isWithin(dir, openDirs.peek())) {
                editor.closeDir();
                openDirs.pop();
            }
            while (!dir.equals(openDirs.peek())) {
                String top = openDirs.peek();
                int end = dir.indexOf('/', top.isEmpty() ? 0 : top.length() + 1);
                String next = end < 0 ? dir : dir.substring(0, end);
                if (existing.contains(next) || (!deleted.contains(next) && session.info(next, head) != null)) {
                    editor.openDir(next, head);
                } else {
                    editor.addDir(next, null, -1);
                }
                existing.add(next);
                openDirs.push(next);
            }
        }

        private boolean isWithin(String path, String dir) {
            return dir.isEmpty() || path.equals(dir) || path.startsWith(dir + "/");
        }

        private String parent(String path) {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? "" : path.substring(0, slash);
        }
    }
}
