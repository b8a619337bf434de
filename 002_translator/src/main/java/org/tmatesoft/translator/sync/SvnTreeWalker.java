/*
 * Walks the directories of a remote Subversion repository at HEAD in breadth-first order. A FIFO
 * queue starts with the root path "", and each dequeued path is first announced to every listener
 * through onPath before its subdirectories are queued. Descent stops at depth 8, and from depth 4
 * on a directory that holds any file is not descended. onFinished is sent only after the queue
 * drains without an exception, and the session is closed in finally either way.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.SyncInterruptedException;
import org.tmatesoft.translator.util.TranslatorException;

import shared.lib.core.base.repo.RepositoryLocation;
import app.svn.remote.PathUtils;

/**
 * Walks directory tree of SVN repository.
 */
class SvnTreeWalker {

    private static final int MAX_DEPTH = 8;
    private static final int FILE_CHECK_DEPTH = 4;

    /**
     * Listeners are notified in the order they were added.
     */
    private final List listeners = new ArrayList();
    /**
     * Holds per-instance state that walk does not clear, so each instance is meant for a single
     * walk.
     */
    private final Queue pendingPaths = new LinkedList();

    private final Releasable monitor;

    SvnTreeWalker(Releasable monitor) {
        // A null monitor is replaced with the no-op one, so traverse can call it without a check.
        this.monitor = monitor != null ? monitor : Releasable.NOOP;
    }

    public void addListener(SyncListener listener) {
        this.listeners.add(listener);
    }

    @SneakyThrows
    public void walk(RepositoryLocation remote) {
        SVNRepository repo = null;
        try {
            repo = openRepository(remote);
            traverse(repo);
            notifyFinished();
        } catch(SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repo != null) repo.closeSession();
        }
    }

    private SVNRepository openRepository(RepositoryLocation remote) {
        return SVNRepositoryFactory.create(remote.getUrl());
    }

    private void traverse(SVNRepository repo) throws SyncInterruptedException, SVNException {
        pendingPaths.add("");

        while(!pendingPaths.isEmpty()) {
            // Called once per dequeued path, before its listeners; an exception from it ends the
            // walk without onFinished.
            monitor.release();

            String path = (String)pendingPaths.remove();

            for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                SyncListener listener = (SyncListener)it.next();
                listener.onPath(path);
            }

            // A path at depth 8 or more is still announced to listeners, but its children are
            // never listed or queued.
            if (isTooDeep(path)) continue;
            Collection children = listSubdirectories(repo, path);

            pendingPaths.addAll(children);
        }
    }

    @SuppressWarnings("unchecked") private Collection listSubdirectories(SVNRepository repo, String path) throws SVNException {
        // In SVNKit, HEAD's number is -1, which getDir takes to mean the latest revision.
        long revision = SVNRevision.HEAD.getNumber();
        List entries = new ArrayList();
        SVNDirEntry entry = repo.getDir(path, revision, false, entries);

        // A missing path or a file yields no children, so the walk simply skips it.
        if (entry == null || entry.getKind() != SVNNodeKind.DIR)
            return Collections.emptyList();

        // At depth 4, a directory holding one file and some subdirectories becomes a leaf; at
        // depth 3 the same directory is still expanded.
        if (hasFilesAtDepth(path, entries))
            return Collections.emptyList();

        List subdirs = new ArrayList(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            entry = (SVNDirEntry)it.next();

            // Only directories are queued, each joined to its parent path so that the queue holds
            // full paths.
            if (entry.getKind() == SVNNodeKind.DIR)
                subdirs.add(PathUtils.join(path, entry.getName()));
        }
        return subdirs;
    }

    private boolean isTooDeep(String path) {
        return PathUtils.getDepth(path) >= MAX_DEPTH;
    }

    @SuppressWarnings("unchecked") private boolean hasFilesAtDepth(String path, List entries) {
        int depth = PathUtils.getDepth(path);
        return depth >= FILE_CHECK_DEPTH && containsFile(entries);
    }

    @SuppressWarnings("unchecked") private boolean containsFile(List entries) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            SVNDirEntry entry = (SVNDirEntry) it.next();
            if (entry.getKind() == SVNNodeKind.FILE) return true;
        }
        return false;
    }

    private void notifyFinished() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            SyncListener listener = (SyncListener)it.next();
            listener.onFinished();
        }
    }
}
