/*
 * Holds SVN merge info as a path-sorted map from path to SVNMergeRangeList, parsed from and
 * formatted back to its text form with SVNKit's merge-info helpers. mergeWith and subtract return
 * new instances rather than changing this one. In parse, mergeInfos and subtract, null stands for
 * no merge info.
 */
package app.svn.remote;

import app.errors.ConfigException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfo {

    private final Map ranges;

    /**
     * Returns null both for null input and for text SVNKit cannot parse, so callers can't tell the
     * two apart.
     */
    public static MergeInfo parse(final String value) {
        if (null == value) {
            return null;
        }
        try {
            Map map = new HashMap();
            StringBuffer buffer = new StringBuffer(value);

            SVNMergeInfoUtil.parseMergeInfo(buffer, map);
            return new MergeInfo(map);
        } catch (SVNException e) {
            return null;
        }
    }

    public static MergeInfo mergeInfos(MergeInfo a, MergeInfo b) {
        if (a == null) {
            return b;
        }
        return a.mergeWith(b);
    }

    public MergeInfo(Map ranges) {
        // Copying into a TreeMap keeps paths sorted, which fixes the line order of
        // formatMergeInfo.
        this.ranges = new TreeMap(ranges);
    }

    @Override
    public String toString() {
        return formatMergeInfo();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MergeInfo svnMergeInfo = (MergeInfo) o;
        // Equality compares the formatted text, one path:ranges line per path.
        if (!formatMergeInfo().equals(svnMergeInfo.formatMergeInfo())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    public Map getRanges() {
        return Collections.unmodifiableMap(ranges);
    }

    public String formatMergeInfo() {
        StringBuilder builder = new StringBuilder();
        Set set = ranges.keySet();
        for (Object aSet : set) {
            String path = (String) aSet;
            builder.append(path);
            builder.append(":");
            SVNMergeRangeList ranges = (SVNMergeRangeList) this.ranges.get(path);
            builder.append(ranges.toString());
            builder.append('\n');
        }
        // trim drops the trailing newline; an empty map formats as an empty string.
        return builder.toString().trim();
    }

    public MergeInfo mergeWith(final MergeInfo other) {
        if (other == null) {
            return this;
        }
        // The merge is given a copy of this map rather than the field itself.
        Map map = new TreeMap(ranges);
        Map otherMap = other.ranges;
        Map res;
        try {
            res = SVNMergeInfoUtil.mergeMergeInfos(map, otherMap);
        } catch (SVNException e) {
            throw new ConfigException(e);
        }
        return new MergeInfo(res);
    }

    public MergeInfo subtract(final MergeInfo other) {
        if (other == null) {
            return this;
        }

        Map source = other.ranges;
        Map target = ranges;

        // Removes other's ranges from this instance's ranges.
        Map result = SVNMergeInfoUtil.removeMergeInfo(source, target);

        // An empty result becomes null, matching the null-for-none rule of parse.
        if (result.size() == 0) {
            return null;
        }

        return new MergeInfo(result);
    }
}
