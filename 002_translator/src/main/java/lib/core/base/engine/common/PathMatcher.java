package lib.core.base.engine.common;

/**
 * The path patterns an editor is built with; the present code asks nothing of it.
 */
public class PathMatcher {
}
