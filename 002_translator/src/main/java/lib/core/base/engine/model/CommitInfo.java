package lib.core.base.engine.model;

import app.rebase.RemoteUrl;
import app.svn.remote.PendingRevision;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * A revision to translate: the engine's revision with the changed paths of the remote section,
 * the branch and whether any copy source lies outside the section.
 */
public class CommitInfo extends PendingRevision {

    private final ChangeSet changes;
    private final String branchName;
    private boolean copiedFromOutside;

    public CommitInfo(long revision, ChangeSet changes, PersonIdent ident, String message, RemoteUrl url, String branchName) {
        super(revision, ident, message, url);
        this.changes = changes;
        this.branchName = branchName;
    }

    public void setCopiedFromOutside(boolean copiedFromOutside) {
        this.copiedFromOutside = copiedFromOutside;
    }
}
