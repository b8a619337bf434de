package org.tmatesoft.translator.util;

/**
 * The code's own path helper.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * Whether path is ancestor or lies under it, its parts split by '/'; caseSensitive compares
     * letters as they are.
     */
    public static boolean isAncestorOrSelf(String path, String ancestor, boolean caseSensitive) {
        if (!caseSensitive) {
            path = path.toLowerCase();
            ancestor = ancestor.toLowerCase();
        }
        return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }
}
