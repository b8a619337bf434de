/*
 * Reads the Subversion log of a translation repository, opened by its local root directory,
 * between two revisions and keeps the changes under a set of roots. execute resolves the from and
 * to revisions into numbers and stores them in start and end; run calls execute before asking for
 * the log, so the fields are always set when it runs. The log entries go to the handler through a
 * FilteredLogHandler, which is given this object. filterPaths picks the roots: the scope path if
 * set, otherwise the parent of each location root, otherwise the repository root.
 */
package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.svn.remote.PathUtils;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LocationConfig;
import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The Subversion log of a translation repository, from one revision to another, keeping only the
 * revisions that change paths within the translation roots (or within the scope's path).
 */
public class LogPathFilter {

    private final TranslationRepository repository;
    private LogLocation location;
    /**
     * By default the log runs from the youngest revision down to revision 0, newest first.
     */
    private SVNRevision fromRevision = SVNRevision.HEAD;
    private SVNRevision toRevision = SVNRevision.create(0);
    /**
     * Set only by execute and read by run's log call.
     */
    private long start;
    private long end;
    private int limit;
    private String scopePath;

    public LogPathFilter(TranslationRepository repository) {
        this.repository = repository;
    }

    public void setLocation(LogLocation location) {
        this.location = location;
    }

    public void setFromRevision(SVNRevision revision) {
        this.fromRevision = revision;
    }

    public void setToRevision(SVNRevision revision) {
        this.toRevision = revision;
    }

    public void setStartRevision(long revision) {
        setFromRevision(SVNRevision.create(revision));
    }

    public void setEndRevision(SVNRevision revision) {
        setToRevision(revision);
    }

    /**
     * At most this many revisions are read; 0 reads all.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Keeps only the changes within path, a path of the repository.
     */
    public void setScope(LogScope scope, String path) {
        this.scopePath = trim(path);
    }

    /**
     * Resolves the revisions to walk, a dated one to the youngest revision at its date.
     */
    public void execute() throws TranslatorException {
        SVNRepository svn = open();
        try {
            // Each call opens its own session and closes it in finally; run then opens a second
            // session for the log.
            start = resolve(svn, fromRevision);
            end = resolve(svn, toRevision);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            svn.closeSession();
        }
    }

    public void run(ISVNLogEntryHandler handler) throws TranslatorException {
        execute();
        SVNRepository svn = open();
        try {
            // The single path "" is the repository root; changed paths are requested (true) and
            // the log follows copies (false).
            svn.log(new String[] {""}, start, end, true, false, limit, new FilteredLogHandler(this, handler));
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            svn.closeSession();
        }
    }

    /**
     * The entry's changed paths that lie within the translation roots or the scope.
     */
    public Collection filterPaths(SVNLogEntry entry) throws TranslatorException {
        final List<String> roots = new ArrayList<String>();
        if (scopePath != null) {
            roots.add(scopePath);
        } else if (location != null) {
            for (LocationConfig root : location.getRoots()) {
                final String trunk = trim(root.getPath());
                // A root path is trimmed before taking its parent: "/project/trunk/" becomes
                // "project/trunk" and gives root "project", while "trunk" has no slash and gives
                // "", the repository root.
                roots.add(trunk.contains("/") ? PathUtils.parent(trunk) : "");
            }
        } else {
            roots.add("");
        }
        final List<String> result = new ArrayList<String>();
        for (String path : entry.getChangedPaths().keySet()) {
            for (String root : roots) {
                // Changed paths are trimmed before the check, so "/project/trunk/a.txt" matches
                // root "project"; the untrimmed path is the one added.
                if (PathUtils.isAncestor(root, trim(path), false)) {
                    result.add(path);
                    // Stopping at the first matching root keeps a path from being added twice when
                    // roots overlap.
                    break;
                }
            }
        }
        return result;
    }

    private SVNRepository open() {
        return SVNRepositoryFactory.create(SVNURL.fromFile(repository.getRootDir()));
    }

    private static long resolve(SVNRepository svn, SVNRevision revision) throws SVNException {
        if (revision.getDate() != null) {
            return svn.getDatedRevision(revision.getDate());
        }
        // A revision with neither a date nor a number, such as HEAD, has a negative number and
        // resolves to the youngest revision.
        return revision.getNumber() < 0 ? svn.getLatestRevision() : revision.getNumber();
    }

    private static String trim(String path) {
        // Strips every leading and trailing slash, so "//a/b/" becomes "a/b"; null stays null.
        return path == null ? null : path.replaceAll("^/+|/+$", "");
    }
}
