package org.tmatesoft.translator.commit.model;

import java.util.ArrayDeque;

import org.tmatesoft.translator.commit.svn.CommitTask;

/**
 * The planned revisions not yet handed out, first planned first.
 */
class PendingCommits extends ArrayDeque<CommitTask> {
}
