package lib.core.base.engine.model;

import app.svn.remote.EditEntry;

/**
 * A changed path of a revision, relative to the remote section, and whether its copy source lies
 * outside the section.
 */
public class ChangedPathEntry extends EditEntry {

    private boolean copiedFromOutside;

    public ChangedPathEntry(String path, long revision, String copyFrom, long copyRevision, char action, boolean file) {
        super(path, revision, copyFrom, copyRevision, action, file);
    }

    public void setCopiedFromOutside(boolean copiedFromOutside) {
        this.copiedFromOutside = copiedFromOutside;
    }
}
