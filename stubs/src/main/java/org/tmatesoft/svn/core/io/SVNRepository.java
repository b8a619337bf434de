/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.w3c.dom.Element;

/**
 * A session on a repository URL, served by the svn tool. Paths are relative to the session's
 * location, or to the repository root when they start with '/'. A negative revision means HEAD.
 */
public class SVNRepository {

    /** "URL non-existent in revision" and "path not found". */
    private static final int[] MISSING = {170000, 160013};

    private SVNURL location;
    private SVNURL root;
    private String uuid;
    BasicAuthenticationManager authentication;

    SVNRepository(SVNURL location) {
        this.location = location;
    }

    public SVNURL getLocation() {
        return location;
    }

    /** Points the session at another URL; the root is looked up again when it may differ. */
    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        if (forceReconnect || root == null || !SVNPathUtil.isAncestor(root.toString(), url.toString())) {
            root = null;
            uuid = null;
        }
        location = url;
    }

    public void setAuthenticationManager(BasicAuthenticationManager authentication) {
        this.authentication = authentication;
    }

    /** Fails unless the location is a reachable repository path. */
    public void testConnection() throws SVNException {
        getRepositoryRoot(true);
    }

    public long getLatestRevision() throws SVNException {
        Element entry = infoEntry(getRepositoryRoot(true), -1);
        return Long.parseLong(entry.getAttribute("revision"));
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (uuid == null && forceConnection) {
            getRepositoryRoot(true);
        }
        return uuid;
    }

    /** Without forceConnection, null until the root is known. */
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (root == null && forceConnection) {
            for (SVNURL url = location; ; url = parent(url)) {
                SvnTool.Result result = SvnTool.exec(authentication, null, null, "svn", "info", "--xml", at(url, -1));
                if (result.exitCode == 0) {
                    Element entry = SvnTool.children(SvnTool.xml(result.out), "entry").get(0);
                    root = SVNURL.parseURIEncoded(SvnTool.text(entry, "root"));
                    uuid = SvnTool.text(entry, "uuid");
                    break;
                }
                if (!result.hasCode(MISSING) || url.getURIEncodedPath().isEmpty()) {
                    throw SvnTool.error(result.err);
                }
            }
        }
        return root;
    }

    /** The path itself (its name, kind and last changed revision), or null when it is missing. */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        SvnTool.Result result = SvnTool.exec(authentication, null, null, "svn", "info", "--xml", at(resolve(path), revision));
        if (result.exitCode != 0) {
            if (result.hasCode(MISSING)) {
                return null;
            }
            throw SvnTool.error(result.err);
        }
        return entry(SvnTool.children(SvnTool.xml(result.out), "entry").get(0));
    }

    /** Fills entries with the children of path; returns the path itself. */
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages, Collection entries) throws SVNException {
        // includeCommitMessages is ignored, so no entry gets a commit message. SVNKit fills one in
        // when the flag is true.
        List<SVNDirEntry> list = list(path, revision);
        entries.addAll(list.subList(1, list.size()));
        return list.get(0);
    }

    /** Fills properties with the directory's own properties and hands each child to handler. */
    public long getDir(String path, long revision, SVNProperties properties, ISVNDirEntryHandler handler) throws SVNException {
        if (properties != null) {
            properties.asMap().putAll(properties(resolve(path), revision, false).getOrDefault("", Map.of()));
        }
        if (handler != null) {
            List<SVNDirEntry> list = list(path, revision);
            for (SVNDirEntry entry : list.subList(1, list.size())) {
                handler.handleDirEntry(entry);
            }
        }
        // Returns the revision as it was passed, so a HEAD request gives back a negative number.
        // SVNKit returns the actual revision that was read.
        return revision;
    }

    /** Writes the file's text to contents and its properties to properties (either may be null). */
    public long getFile(String path, long revision, SVNProperties properties, OutputStream contents) throws SVNException {
        if (properties != null) {
            properties.asMap().putAll(properties(resolve(path), revision, false).getOrDefault("", Map.of()));
        }
        if (contents != null) {
            SvnTool.run(authentication, null, contents, "svn", "cat", at(resolve(path), revision));
        }
        // As in getDir, the revision comes back as passed rather than resolved from HEAD, unlike
        // SVNKit.
        return revision;
    }

    /**
     * Hands the log entries for the paths from startRevision to endRevision to handler, newest
     * first when startRevision is the larger; limit 0 means all. Returns how many were handled.
     */
    public long log(String[] targetPaths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
            long limit, ISVNLogEntryHandler handler) throws SVNException {
        SVNURL rootUrl = getRepositoryRoot(true);
        String base = SVNPathUtil.getRelativePath(rootUrl.getPath(), location.getPath());
        List<String> command = new ArrayList<String>(List.of("svn", "log", "--xml", "-r", revision(startRevision) + ":" + revision(endRevision)));
        if (changedPath) {
            command.add("-v");
        }
        if (strictNode) {
            command.add("--stop-on-copy");
        }
        if (limit > 0) {
            command.add("-l" + limit);
        }
        command.add(at(rootUrl, startRevision < 0 || endRevision < 0 ? -1 : Math.max(startRevision, endRevision)));
        for (String path : targetPaths == null || targetPaths.length == 0 ? new String[] {""} : targetPaths) {
            String full = path.startsWith("/") ? path.substring(1) : base.isEmpty() ? path : path.isEmpty() ? base : base + "/" + path;
            if (!full.isEmpty()) {
                command.add(full);
            }
        }
        long count = 0;
        for (Element item : SvnTool.children(SvnTool.xml(SvnTool.run(authentication, null, null, command.toArray(new String[0]))), "logentry")) {
            Map<String, SVNLogEntryPath> paths = new LinkedHashMap<String, SVNLogEntryPath>();
            for (Element pathItem : SvnTool.children(item, "paths").isEmpty() ? List.<Element>of() : SvnTool.children(SvnTool.children(item, "paths").get(0), "path")) {
                String copyRevision = pathItem.getAttribute("copyfrom-rev");
                String copyPath = pathItem.hasAttribute("copyfrom-path") ? pathItem.getAttribute("copyfrom-path") : null;
                paths.put(pathItem.getTextContent(), new SVNLogEntryPath(pathItem.getTextContent(), pathItem.getAttribute("action").charAt(0),
                        copyPath, copyRevision.isEmpty() ? -1 : Long.parseLong(copyRevision)));
            }
            handler.handleLogEntry(new SVNLogEntry(paths, Long.parseLong(item.getAttribute("revision")), SvnTool.text(item, "author"),
                    SVNDate.parseDate(SvnTool.text(item, "date")), SvnTool.text(item, "msg")));
            count++;
        }
        return count;
    }

    /** The youngest revision at the date. */
    public long getDatedRevision(Date date) throws SVNException {
        byte[] out = SvnTool.run(authentication, null, null, "svn", "info", "--xml", "-r", "{" + SVNDate.formatDate(date) + "}", getRepositoryRoot(true).toString());
        return Long.parseLong(SvnTool.children(SvnTool.xml(out), "entry").get(0).getAttribute("revision"));
    }

    /**
     * An editor whose drive is sent as one commit at closeEdit. revisionProperties may carry
     * svn:date, which the commit then gets. No locks are taken.
     */
    public ISVNEditor getCommitEditor(String logMessage, Map locks, boolean keepLocks, SVNProperties revisionProperties,
            Object mediator) throws SVNException {
        // locks, keepLocks and mediator are ignored, so no lock tokens go with the commit and no
        // locks are released. SVNKit sends the given tokens and releases those locks unless
        // keepLocks is set.
        return new CommitEditor(this, getRepositoryRoot(true), logMessage, revisionProperties);
    }

    /**
     * Drives editor with the property changes from the state the reporter describes (the
     * session's location at its revision, or nothing when it starts empty) to url at
     * targetRevision. Only properties are compared; file contents are not sent.
     */
    public void diff(SVNURL url, long targetRevision, long revision, String target, boolean ignoreAncestry, SVNDepth depth,
            boolean getContents, ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        // target, ignoreAncestry, depth and getContents are ignored, and only property changes are
        // driven. SVNKit also sends text deltas, additions and deletions, honouring depth and
        // ancestry.
        final long[] from = {revision, 0};
        reporter.report(new ISVNReporter() {
            public void setPath(String path, String lockToken, long rev, SVNDepth pathDepth, boolean startEmpty) {
                // Only the report for path "" counts: setPath calls for deeper paths, their
                // revisions and startEmpty flags are dropped. SVNKit takes each reported path into
                // account.
                if (path.isEmpty()) {
                    from[0] = rev;
                    from[1] = startEmpty ? 1 : 0;
                }
            }

            public void finishReport() {
            }

            public void abortReport() {
            }
        });
        Map<String, Map<String, SVNPropertyValue>> before = from[1] == 1 ? new TreeMap<String, Map<String, SVNPropertyValue>>()
                : properties(location, from[0], true);
        Map<String, Map<String, SVNPropertyValue>> after = properties(url, targetRevision, true);
        TreeSet<String> paths = new TreeSet<String>(Comparator.comparing((String path) -> path.replace('/', '\0')));
        paths.addAll(before.keySet());
        paths.addAll(after.keySet());
        editor.targetRevision(targetRevision);
        editor.openRoot(from[0]);
        List<String> openDirs = new ArrayList<String>(List.of(""));
        for (String path : paths) {
            Map<String, SVNPropertyValue> old = before.getOrDefault(path, Map.of());
            Map<String, SVNPropertyValue> now = after.getOrDefault(path, Map.of());
            if (old.equals(now)) {
                continue;
            }
            SVNDirEntry node = path.isEmpty() ? null : target(url).info(path, targetRevision);
            // A path that is missing at targetRevision is skipped, so no deleteEntry is sent.
            // Paths added since the from-state get no addDir or addFile either; their properties
            // arrive through openDir or openFile, unlike SVNKit's diff.
            if (!path.isEmpty() && node == null) {
                continue;
            }
            String dir = node == null || node.getKind() == SVNNodeKind.DIR ? path : SVNPathUtil.removeTail(path);
            while (!SVNPathUtil.isAncestor(openDirs.get(openDirs.size() - 1), dir)) {
                editor.closeDir();
                openDirs.remove(openDirs.size() - 1);
            }
            for (String parent = openDirs.get(openDirs.size() - 1); !parent.equals(dir); ) {
                String rest = SVNPathUtil.getRelativePath(parent, dir);
                parent = parent.isEmpty() ? rest.split("/")[0] : parent + "/" + rest.split("/")[0];
                editor.openDir(parent, from[0]);
                openDirs.add(parent);
            }
            if (node != null && node.getKind() != SVNNodeKind.DIR) {
                editor.openFile(path, from[0]);
            }
            for (String name : new TreeSet<String>(unionKeys(old, now))) {
                if (!Objects.equals(old.get(name), now.get(name))) {
                    if (node != null && node.getKind() != SVNNodeKind.DIR) {
                        editor.changeFileProperty(path, name, now.get(name));
                    } else {
                        editor.changeDirProperty(name, now.get(name));
                    }
                }
            }
            if (node != null && node.getKind() != SVNNodeKind.DIR) {
                editor.closeFile(path, null);
            }
        }
        for (int i = openDirs.size(); i > 0; i--) {
            editor.closeDir();
        }
        editor.closeEdit();
    }

    /**
     * The body is empty because each request runs the svn tool anew, so nothing is held open.
     * SVNKit closes the session's connection here.
     */
    public void closeSession() {
    }

    private SVNRepository target(SVNURL url) {
        SVNRepository session = new SVNRepository(url);
        session.authentication = authentication;
        return session;
    }

    /** Path (relative to the session, or to the root from '/') as a URL. */
    SVNURL resolve(String path) throws SVNException {
        return path.startsWith("/") ? getRepositoryRoot(true).appendPath(path, false) : location.appendPath(path, false);
    }

    static String at(SVNURL url, long revision) {
        return url + "@" + revision(revision);
    }

    private static String revision(long revision) {
        return revision < 0 ? "HEAD" : String.valueOf(revision);
    }

    /** The path itself, then its children; FS_NOT_FOUND when it is missing. */
    private List<SVNDirEntry> list(String path, long revision) throws SVNException {
        SvnTool.Result result = SvnTool.exec(authentication, null, null, "svn", "info", "--xml", "--depth", "immediates", at(resolve(path), revision));
        if (result.exitCode != 0) {
            SVNException error = SvnTool.error(result.err);
            if (result.hasCode(MISSING)) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, error.getErrorMessage().getMessage()));
            }
            throw error;
        }
        List<SVNDirEntry> list = new ArrayList<SVNDirEntry>();
        for (Element entry : SvnTool.children(SvnTool.xml(result.out), "entry")) {
            list.add(entry(entry));
        }
        return list;
    }

    private Element infoEntry(SVNURL url, long revision) throws SVNException {
        return SvnTool.children(SvnTool.xml(SvnTool.run(authentication, null, null, "svn", "info", "--xml", at(url, revision))), "entry").get(0);
    }

    private static SVNDirEntry entry(Element entry) {
        String url = SvnTool.text(entry, "url");
        String name = SVNEncodingUtil.uriDecode(url.substring(url.lastIndexOf('/') + 1));
        Element commit = SvnTool.children(entry, "commit").get(0);
        // Entries carry only name, kind and last changed revision; size, author and date stay
        // unset. SVNKit fills these fields in.
        return new SVNDirEntry(name, SVNNodeKind.parseKind(entry.getAttribute("kind")), Long.parseLong(commit.getAttribute("revision")));
    }

    /** svn proplist -v: relative path ("" for url itself) to its properties. */
    private Map<String, Map<String, SVNPropertyValue>> properties(SVNURL url, long revision, boolean recursive) throws SVNException {
        List<String> command = new ArrayList<String>(List.of("svn", "proplist", "-v", "--xml", at(url, revision)));
        if (recursive) {
            command.add("-R");
        }
        Map<String, Map<String, SVNPropertyValue>> result = new TreeMap<String, Map<String, SVNPropertyValue>>();
        for (Element target : SvnTool.children(SvnTool.xml(SvnTool.run(authentication, null, null, command.toArray(new String[0]))), "target")) {
            String path = SVNPathUtil.getRelativePath(url.toString(), SVNURL.parseURIEncoded(target.getAttribute("path")).toString());
            Map<String, SVNPropertyValue> props = new TreeMap<String, SVNPropertyValue>();
            for (Element property : SvnTool.children(target, "property")) {
                String value = property.getTextContent();
                props.put(property.getAttribute("name"), "base64".equals(property.getAttribute("encoding"))
                        ? SVNPropertyValue.create(Base64.getMimeDecoder().decode(value)) : SVNPropertyValue.create(value));
            }
            result.put(SVNEncodingUtil.uriDecode(path), props);
        }
        return result;
    }

    private static TreeSet<String> unionKeys(Map<String, ?> a, Map<String, ?> b) {
        TreeSet<String> keys = new TreeSet<String>(a.keySet());
        keys.addAll(b.keySet());
        return keys;
    }

    private static SVNURL parent(SVNURL url) throws SVNException {
        String text = url.toString();
        return SVNURL.parseURIEncoded(text.substring(0, text.lastIndexOf('/')));
    }
}
