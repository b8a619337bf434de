package lib.core.base.engine.model;

import app.rebase.RemoteUrl;
import app.svn.remote.RemoteAccess;

/**
 * A remote section reached through the engine's access to its Subversion repository.
 */
public class RemoteLocation {

    private final RemoteAccess access;
    private final RemoteSection section;

    RemoteLocation(RemoteAccess access, RemoteSection section) {
        this.access = access;
        this.section = section;
    }

    /** The repository root's URL, fetched from the server (and stored when asked) if not known. */
    public RemoteUrl getRoot(boolean fetch, boolean store) {
        return access.resolveRootUrl(fetch, store);
    }

    /** The section's path in its repository. */
    public String getSectionPath(boolean fetch) {
        return toRelativePath(getRoot(fetch, fetch));
    }

    /** The section's path below root. */
    public String toRelativePath(RemoteUrl root) {
        return access.getRelativePath(root);
    }

    public long getFirstRevision() {
        return access.getMinimumRevision();
    }

    public RemoteSection getSection() {
        return section;
    }
}
