/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public final class SVNMergeRangeList {

    private final SVNMergeRange[] ranges;

    /** ranges sorted, neither overlapping nor touching with the same inheritability. */
    public SVNMergeRangeList(SVNMergeRange[] ranges) {
        this.ranges = ranges;
    }

    public SVNMergeRange[] getRanges() {
        return ranges.clone();
    }

    public boolean isEmpty() {
        return ranges.length == 0;
    }

    /** Mergeinfo syntax, such as "1-5,7,9-10*". */
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (SVNMergeRange range : ranges) {
            text.append(text.length() > 0 ? "," : "").append(range);
        }
        return text.toString();
    }
}
