package shared.common.lang.core.util;

import app.svn.remote.MergeInfo;

/**
 * The svn:mergeinfo value that a merge commit's directory gets.
 */
public final class MergeInfoValue {

    private final MergeInfo mergeInfo;

    public MergeInfoValue(MergeInfo mergeInfo) {
        this.mergeInfo = mergeInfo;
    }

    /** The property text, or null when nothing is merged. */
    public String format() {
        return mergeInfo == null ? null : mergeInfo.formatMergeInfo();
    }

    @Override
    public String toString() {
        return String.valueOf(format());
    }
}
