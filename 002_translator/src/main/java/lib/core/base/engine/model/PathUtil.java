package lib.core.base.engine.model;

import app.svn.remote.PathUtils;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Repository paths in one form: '/'-separated, with no leading, trailing or doubled slash ("" is
 * the root).
 */
public final class PathUtil {

    private PathUtil() {
    }

    public static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    /** Whether path lies under parent; the parent itself counts only when strict is false. */
    public static boolean isWithin(String path, String parent, boolean strict) {
        return PathUtils.isAncestor(parent, path, strict);
    }

    /** The path below parent, which holds it. */
    public static String relativize(String parent, String path) {
        return SVNPathUtil.getRelativePath(parent, path);
    }
}
