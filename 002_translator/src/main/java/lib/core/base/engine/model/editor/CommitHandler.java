/*
 * Forwards the start and end of an edit to the target editor that the CommitTranslator holds. The
 * translator is the only place the target is stored, so setTargetEditor must run before any edit
 * call. When commitInfo is set, opening the root first starts the commit with its translated
 * message; without commitInfo, the root is opened on its own.
 */
package lib.core.base.engine.model.editor;

import app.svn.remote.CommitMode;

import lib.core.base.engine.model.CommitInfo;
import lib.core.base.engine.model.RemoteLocation;
import lib.core.base.engine.model.RepositorySession;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;

/**
 * Begins and ends the translated commit on the target editor: the revision, the commit with its
 * translated message as the root opens, then the end or abort of the edit.
 */
public class CommitHandler {

    private final CommitTranslator translator;
    private final String basePath;
    private boolean revpropsRewrite;
    private CommitInfo commitInfo;
    private CommitMode mode = CommitMode.DEFAULT;

    public CommitHandler(CommitTranslator translator, RepositorySession session, RemoteLocation location,
            boolean dryRun, String basePath, boolean extensionsEnabled) {
        this.translator = translator;
        this.basePath = basePath;
    }

    public void setRevpropsRewrite(boolean revpropsRewrite) {
        this.revpropsRewrite = revpropsRewrite;
    }

    public void setCommitInfo(CommitInfo commitInfo) {
        this.commitInfo = commitInfo;
    }

    public void setMode(CommitMode mode) {
        this.mode = mode;
    }

    /**
     * The translator keeps both the target and the base path, and translatePath measures paths
     * against that base path.
     */
    public void setTargetEditor(TargetEditor target) {
        translator.setTarget(target, basePath);
    }

    void targetRevision(long revision) throws SVNException {
        translator.getTarget().targetRevision(revision);
    }

    void openRoot(long revision) throws SVNException {
        // startCommit comes before openRoot so that the target has the revision's commit and
        // message before any edit under the root reaches it.
        if (commitInfo != null) {
            translator.getTarget().startCommit(commitInfo, translator.translateMessage(commitInfo));
        }
        translator.getTarget().openRoot(revision);
    }

    SVNCommitInfo closeEdit() throws SVNException {
        return translator.getTarget().closeEdit();
    }

    void abortEdit() throws SVNException {
        translator.getTarget().abortEdit();
    }
}
