package app.svn.remote;

import app.rebase.Change;
import app.rebase.ScmType;

/**
 * One svn submodule of .gitsvnextmodules: where it lies in the work tree, the svn project it comes from, the branch
 * of that project's layout it follows, and the revision it is pinned to (-1: the branch's latest).
 */
public class SubmoduleEntry {

  private final String name;
  private final String path;
  private final String owner;
  private final SvnRemote svnRemote;
  private final long revision;
  private final Change branch;
  private final BranchLayout layout;
  private final ScmType scmType;
  private final boolean fileType;

  SubmoduleEntry(String name, String path, String owner, SvnRemote svnRemote, long revision, Change branch,
      BranchLayout layout, ScmType scmType, boolean fileType) {
    this.name = name;
    this.path = path;
    this.owner = owner;
    this.svnRemote = svnRemote;
    this.revision = revision;
    this.branch = branch;
    this.layout = layout;
    this.scmType = scmType;
    this.fileType = fileType;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public String getOwner() {
    return owner;
  }

  public SvnRemote getSvnRemote() {
    return svnRemote;
  }

  /** The project URL as written, absolute or relative to the parent's svn-remote. */
  public String getUrl() {
    return svnRemote.toString();
  }

  public long getRevision() {
    return revision;
  }

  /** A submodule pinned to a revision does not follow its branch. */
  public boolean isLocked() {
    return revision != -1;
  }

  public Change getBranch() {
    return branch;
  }

  /** The branch path the submodule follows, e.g. "trunk". */
  public String getTarget() {
    return branch.getPath();
  }

  public BranchLayout getLayout() {
    return layout;
  }

  public ScmType getScmType() {
    return scmType;
  }

  public boolean isFileType() {
    return fileType;
  }
}
