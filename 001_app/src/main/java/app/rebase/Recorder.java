package app.rebase;

import app.svn.remote.GitDir;

/**
 * Records a branch's change at a revision in a repository's journal.
 */
interface Recorder {

  void record(Change branch, long revision, GitDir journal);
}
