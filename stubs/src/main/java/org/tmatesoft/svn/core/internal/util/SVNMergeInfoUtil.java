/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/**
 * svn:mergeinfo: lines "/path:1-5,7,9-10*", each range (start, end] with '*' for
 * non-inheritable.
 */
public final class SVNMergeInfoUtil {

    private static final int PARSE_ERROR = 200020;

    private SVNMergeInfoUtil() {
    }

    /** Fills target, or a new map when it is null, with path to range list. */
    public static Map parseMergeInfo(StringBuffer text, Map target) throws SVNException {
        Map result = target == null ? new TreeMap() : target;
        for (String line : text.toString().split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int colon = line.lastIndexOf(':');
            if (colon <= 0 || !line.startsWith("/")) {
                throw parseError(line);
            }
            List<SVNMergeRange> ranges = new ArrayList<SVNMergeRange>();
            try {
                for (String item : line.substring(colon + 1).split(",")) {
                    boolean inheritable = !item.endsWith("*");
                    String[] bounds = (inheritable ? item : item.substring(0, item.length() - 1)).split("-");
                    long start = Long.parseLong(bounds[0].trim());
                    long end = bounds.length == 2 ? Long.parseLong(bounds[1].trim()) : start;
                    if (bounds.length > 2 || start < 1 || end < start) {
                        throw parseError(line);
                    }
                    ranges.add(new SVNMergeRange(start - 1, end, inheritable));
                }
            } catch (NumberFormatException e) {
                throw parseError(line);
            }
            String path = line.substring(0, colon);
            SVNMergeRangeList old = (SVNMergeRangeList) result.get(path);
            SVNMergeRangeList parsed = combine(new SVNMergeRangeList(ranges.toArray(new SVNMergeRange[0])), null, true);
            result.put(path, old == null ? parsed : combine(old, parsed, true));
        }
        return result;
    }

    /** The union, written into target: a revision merged on either side stays merged. */
    public static Map mergeMergeInfos(Map target, Map source) throws SVNException {
        for (Object key : source.keySet()) {
            SVNMergeRangeList old = (SVNMergeRangeList) target.get(key);
            SVNMergeRangeList added = (SVNMergeRangeList) source.get(key);
            target.put(key, old == null ? added : combine(old, added, true));
        }
        return target;
    }

    /** whiteboard less eraser, ignoring inheritability; paths with nothing left are dropped. */
    public static Map removeMergeInfo(Map eraser, Map whiteboard) {
        Map result = new TreeMap();
        for (Object key : whiteboard.keySet()) {
            SVNMergeRangeList left = (SVNMergeRangeList) whiteboard.get(key);
            SVNMergeRangeList erased = (SVNMergeRangeList) eraser.get(key);
            if (erased != null) {
                left = combine(left, erased, false);
            }
            if (!left.isEmpty()) {
                result.put(key, left);
            }
        }
        return result;
    }

    /**
     * Sweeps the ranges of both lists segment by segment: union, or a less b. A revision is
     * inheritable in a union when either side covers it inheritably.
     */
    private static SVNMergeRangeList combine(SVNMergeRangeList a, SVNMergeRangeList b, boolean union) {
        TreeSet<Long> bounds = new TreeSet<Long>();
        SVNMergeRange[] left = a.getRanges();
        SVNMergeRange[] right = b == null ? new SVNMergeRange[0] : b.getRanges();
        for (SVNMergeRange[] list : new SVNMergeRange[][] {left, right}) {
            for (SVNMergeRange range : list) {
                bounds.add(range.getStartRevision());
                bounds.add(range.getEndRevision());
            }
        }
        List<SVNMergeRange> result = new ArrayList<SVNMergeRange>();
        Long previous = null;
        for (Long bound : bounds) {
            if (previous != null) {
                int inLeft = cover(left, previous, bound);
                int inRight = cover(right, previous, bound);
                int state = union ? Math.max(inLeft, inRight) : inRight > 0 ? 0 : inLeft;
                if (state > 0) {
                    SVNMergeRange last = result.isEmpty() ? null : result.get(result.size() - 1);
                    boolean inheritable = state == 2;
                    if (last != null && last.getEndRevision() == previous && last.isInheritable() == inheritable) {
                        result.set(result.size() - 1, new SVNMergeRange(last.getStartRevision(), bound, inheritable));
                    } else {
                        result.add(new SVNMergeRange(previous, bound, inheritable));
                    }
                }
            }
            previous = bound;
        }
        return new SVNMergeRangeList(result.toArray(new SVNMergeRange[0]));
    }

    /** 0 when no range covers (start, end], 1 when only non-inheritable ones do, else 2. */
    private static int cover(SVNMergeRange[] ranges, long start, long end) {
        int state = 0;
        for (SVNMergeRange range : ranges) {
            if (range.getStartRevision() <= start && end <= range.getEndRevision()) {
                state = Math.max(state, range.isInheritable() ? 2 : 1);
            }
        }
        return state;
    }

    private static SVNException parseError(String line) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(PARSE_ERROR), "Could not parse mergeinfo string '" + line + "'"));
    }
}
