/*
 * Adapts the submodule resolver callback to SubmoduleInitTask by passing each status entry, its
 * submodule data and the parent URL to the owner, together with the reporter and layout
 * directories fixed at construction.
 */
package app.rebase;

import app.svn.remote.GitDir;
import app.svn.remote.SubmoduleEntry;

/**
 * Hands each svn submodule that the status finds to SubmoduleInitTask.initializeSubmodule.
 */
class GitSectionReader implements SubmoduleResolver {

  private final SubmoduleInitTask owner;
  private final FetchReporter reporter;
  private final GitDir layoutDirs;

  GitSectionReader(SubmoduleInitTask owner, FetchReporter reporter, GitDir layoutDirs) {
    this.owner = owner;
    this.reporter = reporter;
    this.layoutDirs = layoutDirs;
  }

  public void resolveSubmodule(SubmoduleStatusEntry e, SubmoduleEntry m, RemoteUrl parentUrl) {
    owner.initializeSubmodule(e, m, reporter, layoutDirs, parentUrl);
  }
}
