/*
 * Builds the svn:mergeinfo value for a merge commit from Subversion data. It reads the first
 * parent's stored property. For each further parent it adds both that parent's property and the
 * history of its path expressed as merge info. Finally it subtracts the first parent's own
 * history, so only ranges brought in by the merge remain. Every read opens its own session or
 * client manager and releases it in finally. SVNException is rethrown wrapped by AppException.
 */
package org.tmatesoft.translator.commit.model;

import app.errors.AppException;
import app.rebase.RemoteUrl;
import app.svn.remote.Logger;
import app.svn.remote.MergeInfo;
import app.svn.remote.RemoteAccess;
import shared.common.lang.core.svn.SvnPath;
import shared.common.lang.core.util.MergeInfoValue;

import java.util.Map;

import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.NodeLocator;
import org.tmatesoft.translator.commit.plan.CommitPlan;

public class MergeInfoLoader {

    private final RemoteAccess sessionProvider;

    public MergeInfoLoader(RemoteAccess sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    // Merge info is only produced for plans with more than one parent.
    public MergeInfoValue buildMergeInfo(CommitPlan mergePlan) {
        if (mergePlan.getParentCount() <= 1) {
            return null;
        }

        // A plan with two or more parents must have a first parent. Logger.requireNonNull rejects a
        // missing one.
        NodeLocator startNode = Logger.requireNonNull(mergePlan.getFirstParent());
        MergeInfo mergeInfo = loadStartMergeInfo(startNode);
        for (NodeLocator mergeNode : mergePlan.getMergeParents()) {
            mergeInfo = mergeNodeMergeInfo(mergeInfo, mergeNode);
        }
        // Subtraction runs after all merges. Done earlier, a later merge parent's history could
        // add back ranges the first parent already covers.
        mergeInfo = subtractNodeMergeInfo(mergeInfo, startNode);
        return new MergeInfoValue(mergeInfo);
    }

    /**
     * Reads the property at the node's converted Subversion path and revision. requireNonNull
     * rejects a node that has no converted path.
     */
    private MergeInfo loadStartMergeInfo(NodeLocator startNode) {
        ConvertedPath startPath = Logger.requireNonNull(startNode.getConvertedPath());
        SvnPath startSvnPath = startPath.getSvnPath();
        long startSvnRev = startPath.getRevision();
        return getMergeInfoProperty(startSvnPath.getPath(), startSvnRev);
    }

    /**
     * Each merge parent adds two sources in turn, its own svn:mergeinfo property and its path
     * history, and both are folded into the running value.
     */
    private MergeInfo mergeNodeMergeInfo(MergeInfo mergeInfo, NodeLocator mergeNode) {
        mergeInfo = MergeInfo.mergeInfos(mergeInfo, loadStartMergeInfo(mergeNode));
        mergeInfo = MergeInfo.mergeInfos(mergeInfo, loadNodeMergeInfo(mergeNode));
        return mergeInfo;
    }

    private MergeInfo loadNodeMergeInfo(NodeLocator mergeNode) {
        RemoteUrl svnContext = getSvnContext();

        ConvertedPath nodePath = Logger.requireNonNull(mergeNode.getConvertedPath());
        long nodeRev = nodePath.getRevision();
        // The node URL is the repository root URL with the converted path appended.
        RemoteUrl nodeUrl = svnContext.appendPath(nodePath.getSvnPath().getPath());

        return getHistoryMergeInfo(nodeRev, nodeUrl);
    }

    private MergeInfo getHistoryMergeInfo(long nodeRev, RemoteUrl nodeUrl) {
        SVNClientManager clientManager = SVNClientManager.newInstance();
        SVNDiffClient diffClient = clientManager.getDiffClient();

        try {
            // Asks the SVNKit diff client for the node's history at nodeRev, expressed as merge
            // info. The raw map is wrapped without any checks.
            Map mergeInfoMap = diffClient.getHistoryAsMergeInfo(nodeUrl.getSvnUrl(), null, SVNRevision.create(nodeRev), nodeRev, -1, null, null);
            return new MergeInfo(mergeInfoMap);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            clientManager.dispose();
        }
    }

    /**
     * A null running value stays null instead of being subtracted from.
     */
    private MergeInfo subtractNodeMergeInfo(MergeInfo mergeInfo, NodeLocator startNode) {
        if (mergeInfo == null) {
            return null;
        }
        return mergeInfo.subtract(loadNodeMergeInfo(startNode));
    }

    private MergeInfo getMergeInfoProperty(String startSvnPath, long startSvnRev) {
        SVNProperties dirProperties = new SVNProperties();
        SVNRepository repository = null;

        try {
            repository = getRepository();
            // getDir is called here for its properties only: dirProperties is filled, and no entry
            // handler is passed.
            repository.getDir(startSvnPath, startSvnRev, dirProperties, (ISVNDirEntryHandler) null);
            // A directory without the property gives null, which is handed to MergeInfo.parse as
            // it is.
            String mergeInfoText = dirProperties.getStringValue("svn:mergeinfo");
            return MergeInfo.parse(mergeInfoText);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    private SVNRepository getRepository() {
        return sessionProvider.getRepository();
    }

    private RemoteUrl getSvnContext() {
        return sessionProvider.getRootUrl();
    }
}
