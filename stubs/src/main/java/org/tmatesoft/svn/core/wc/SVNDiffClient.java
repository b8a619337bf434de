/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public final class SVNDiffClient {

    SVNDiffClient() {
    }

    /**
     * The places the node at url@pegRevision lived from youngestRevision down to oldestRevision
     * (-1: its beginning), following copies, as mergeinfo: path to ranges. repository, when given,
     * is the session to use; reposRoot is not needed.
     */
    public Map getHistoryAsMergeInfo(SVNURL url, File path, SVNRevision pegRevision, long youngestRevision, long oldestRevision,
            SVNURL reposRoot, SVNRepository repository) throws SVNException {
        SVNRepository session = repository != null ? repository : SVNRepositoryFactory.create(url);
        session.setLocation(url, false);
        long peg = pegRevision.getDate() != null ? session.getDatedRevision(pegRevision.getDate()) : pegRevision.getNumber();
        long youngest = youngestRevision >= 0 ? youngestRevision : peg >= 0 ? peg : session.getLatestRevision();
        long oldest = Math.max(oldestRevision, 0);
        final List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
        // Unlike SVNKit, which asks the server for the node's location segments, this stub
        // rebuilds them from a log of the whole repository root with changed paths, walking
        // entries youngest first and following each copy source, so it reads every revision in the
        // range.
        session.log(new String[] {""}, youngest, oldest, true, false, 0, entries::add);
        String nodePath = "/" + SVNPathUtil.getRelativePath(session.getRepositoryRoot(true).getPath(), url.getPath());
        long end = youngest;
        Map result = new TreeMap();
        for (SVNLogEntry entry : entries) {
            String key = null;
            for (SVNLogEntryPath changed : entry.getChangedPaths().values()) {
                boolean added = changed.getType() == 'A' || changed.getType() == 'R';
                if (added && SVNPathUtil.isAncestor(changed.getPath(), nodePath) && (key == null || changed.getPath().length() > key.length())) {
                    key = changed.getPath();
                }
            }
            if (key == null) {
                continue;
            }
            add(result, nodePath, entry.getRevision() - 1, end);
            SVNLogEntryPath created = entry.getChangedPaths().get(key);
            if (created.getCopyPath() == null) {
                return result;
            }
            nodePath = created.getCopyPath() + nodePath.substring(key.length());
            end = created.getCopyRevision();
        }
        add(result, nodePath, Math.max(oldest - 1, 0), end);
        return result;
    }

    private static void add(Map result, String path, long start, long end) throws SVNException {
        if (start < end) {
            Map range = new TreeMap();
            range.put(path, new SVNMergeRangeList(new SVNMergeRange[] {new SVNMergeRange(start, end, true)}));
            SVNMergeInfoUtil.mergeMergeInfos(result, range);
        }
    }
}
