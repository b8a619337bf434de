package lib.core.base.engine.model.editor;

import lib.core.base.engine.model.CommitInfo;

import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * Receives the translated commit: first the revision with its translated message, then the edits
 * of the remote section with paths relative to it, its root being the section itself.
 */
public interface TargetEditor extends ISVNEditor {

    void startCommit(CommitInfo commit, String message);
}
