package app.svn.merge;

import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteAccess;

/**
 * The svn:mergeinfo reading of MergeInfoDirEditor for a full listing of the merged commits (ListMerger.FULL).
 */
public class MergeInfoEditor extends MergeInfoDirEditor {

  public MergeInfoEditor(Reporter reporter, GitConfigSource session, RemoteAccess remote, String pathPrefix) {
    super(reporter, session, remote, pathPrefix);
  }
}
