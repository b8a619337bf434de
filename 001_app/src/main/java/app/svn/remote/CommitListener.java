package app.svn.remote;

import app.svn.merge.DeltaEditor;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * Told when a commit's editor stands in the branch directory, before the tree's changes are sent.
 */
public interface CommitListener {

  void onEditorReady(DeltaEditor editor) throws SVNException, IOException;
}
