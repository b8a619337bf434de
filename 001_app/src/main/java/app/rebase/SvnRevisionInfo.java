package app.rebase;

/**
 * Options of a fetch that a caller hands on to it: a dry run, and whether svn:externals are left out.
 */
public class SvnRevisionInfo {

  private boolean dryRun;
  private boolean ignoreExternals;

  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public boolean isDryRun() {
    return dryRun;
  }

  public void setIgnoreExternals(boolean ignoreExternals) {
    this.ignoreExternals = ignoreExternals;
  }

  public boolean isIgnoreExternals() {
    return ignoreExternals;
  }
}
