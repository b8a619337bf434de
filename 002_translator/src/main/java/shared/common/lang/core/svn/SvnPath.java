/*
 * Value type over a repository path whose end slashes are stripped, so "/trunk/" and "trunk" are
 * equal and hash alike.
 */
package shared.common.lang.core.svn;

/**
 * A path inside a Subversion repository, without leading or trailing slashes.
 */
public final class SvnPath {

    private final String path;

    public SvnPath(String path) {
        // Inner slashes stay: "//a//b/" becomes "a//b". A null path throws NullPointerException.
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SvnPath && ((SvnPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
