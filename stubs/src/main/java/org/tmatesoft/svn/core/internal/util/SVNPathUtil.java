/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.util;

/**
 * '/'-separated paths and URLs, compared as strings on segment boundaries, without normalising.
 */
public final class SVNPathUtil {

    private SVNPathUtil() {
    }

    /** "/repo" and "/repo/lib/x" give "lib/x"; equal paths give ""; null when path is not below. */
    public static String getRelativePath(String parent, String path) {
        if (!isAncestor(parent, path)) {
            return null;
        }
        String rest = path.substring(parent.length());
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    /** True when child is parent itself or lies below it. "" is the ancestor of every relative path. */
    public static boolean isAncestor(String parent, String child) {
        if (parent == null || child == null) {
            return false;
        }
        if (parent.isEmpty()) {
            return !child.startsWith("/");
        }
        if (parent.equals(child)) {
            return true;
        }
        return child.startsWith(parent.endsWith("/") ? parent : parent + "/");
    }

    public static boolean isWithinBasePath(String base, String path) {
        return isAncestor(base, path);
    }

    /** The last segment: "a/b/c" gives "c". */
    public static String tail(String path) {
        String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** The parent: "a/b/c" gives "a/b", "/a" gives "/", "a" gives "". */
    public static String removeTail(String path) {
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    /** A path from the root: "/x", or "C:/x" and "C:\\x" on Windows. */
    public static boolean isAbsolute(String path) {
        return path != null && (path.startsWith("/") || path.matches("(?s)[A-Za-z]:[/\\\\].*"));
    }
}
