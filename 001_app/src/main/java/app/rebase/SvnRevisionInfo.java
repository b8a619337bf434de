package app.rebase;

import java.util.Collection;

/**
 * Options of a fetch that a caller hands on to it. A detached fetch keeps the start revision and the ref, which it
 * resumes from; the fetch reads none of the others.
 */
public class SvnRevisionInfo {

  private long startRevision = -1;
  private GitRef ref;

  public void setDryRun(boolean dryRun) {
  }

  public void setIgnoreExternals(boolean ignoreExternals) {
  }

  public void setForce(boolean force) {
  }

  public void setEndRevision(long endRevision) {
  }

  public void setRecursive(boolean recursive) {
  }

  public void setStrict(boolean strict) {
  }

  public void setQuiet(boolean quiet) {
  }

  public void setPaths(Collection<String> paths) {
  }

  public void setLimit(long limit) {
  }

  public void setChange(Change change) {
  }

  public long getStartRevision() {
    return startRevision;
  }

  public void setStartRevision(long startRevision) {
    this.startRevision = startRevision;
  }

  public GitRef getRef() {
    return ref;
  }

  public void setRef(GitRef ref) {
    this.ref = ref;
  }
}
