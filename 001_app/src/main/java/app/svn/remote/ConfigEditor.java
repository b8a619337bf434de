/*
 * Collects the values of a SubmoduleEntry through setters and produces the entry in build. The of
 * method copies every field of an existing entry first, so a caller can change only some of them.
 * A branch set by its path is resolved against the layout in place when build runs, so setLayout
 * may be called before or after setBranch(String).
 */
package app.svn.remote;

import app.errors.ConfigException;
import app.rebase.Change;
import app.rebase.ScmType;

/**
 * Builds a SubmoduleEntry, from scratch or from an entry whose values it then changes. A branch given by its path is
 * looked up in the layout when the entry is built.
 */
public class ConfigEditor {

  private String name;
  private String path;
  private String owner;
  private SvnRemote svnRemote;
  /**
   * Starts at -1 until a revision is set or copied from an entry.
   */
  private long revision = -1;
  private Change branch;
  /**
   * Only setBranch(String) sets this, and of never copies it. An edited entry therefore keeps its
   * copied Change branch unless a path is given.
   */
  private String branchPath;
  /**
   * A fresh editor starts with BranchLayout.EMPTY rather than null, so build can call findChange
   * without a null check.
   */
  private BranchLayout layout = BranchLayout.EMPTY;
  private ScmType scmType = ScmType.SVN;
  private boolean fileType;

  public static ConfigEditor create() {
    return new ConfigEditor();
  }

  public static ConfigEditor of(SubmoduleEntry entry) {
    ConfigEditor editor = new ConfigEditor();
    editor.name = entry.getName();
    editor.path = entry.getPath();
    editor.owner = entry.getOwner();
    editor.svnRemote = entry.getSvnRemote();
    editor.revision = entry.getRevision();
    editor.branch = entry.getBranch();
    editor.layout = entry.getLayout();
    editor.scmType = entry.getScmType();
    editor.fileType = entry.isFileType();
    return editor;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setSvnRemote(SvnRemote svnRemote) {
    this.svnRemote = svnRemote;
  }

  public void setUrl(String url) {
    setSvnRemote(new SvnRemote(url));
  }

  public void setRevision(long revision) {
    this.revision = revision;
  }

  public void setBranch(Change branch) {
    this.branch = branch;
  }

  /** The branch by its path in the layout, e.g. "branches/x". */
  public void setBranch(String branchPath) {
    this.branchPath = branchPath;
  }

  public void setLayout(BranchLayout layout) {
    this.layout = layout;
  }

  public void setScmType(ScmType scmType) {
    this.scmType = scmType;
  }

  public void setFileType(boolean fileType) {
    this.fileType = fileType;
  }

  public SubmoduleEntry build() {
    // A branch path takes precedence over a branch set with setBranch(Change), whichever was set
    // last. For example, setBranch(change) followed by setBranch("branches/x") builds with
    // layout.findChange("branches/x").
    Change change = branch;
    if (branchPath != null) {
      change = layout.findChange(branchPath);
      if (change == null) {
        // A path the layout does not resolve stops the build with a ConfigException that names the
        // path and the submodule, rather than producing an entry with no branch.
        throw new ConfigException("Branch \"" + branchPath + "\" of svn submodule \"" + name + "\" contradicts the layout");
      }
    }
    return new SubmoduleEntry(name, path, owner, svnRemote, revision, change, layout, scmType, fileType);
  }
}
