package org.tmatesoft.translator.commit.svn;

import java.util.List;

/**
 * One Subversion revision to make: its log data and its changes, in order.
 */
public final class CommitTask {

    private final CommitInfoProvider info;
    private final List<SvnChange> changes;

    public CommitTask(CommitInfoProvider info, List<SvnChange> changes) {
        this.info = info;
        this.changes = changes;
    }

    public CommitInfoProvider getInfo() {
        return info;
    }

    public List<SvnChange> getChanges() {
        return changes;
    }

    @Override
    public String toString() {
        return info + " " + changes;
    }
}
