package engine.core.git.internal.model;

import app.rebase.RefName;

/**
 * A Subversion path bound to a Git ref, e.g. "trunk" to "refs/heads/master", or a pattern where
 * '*' stands for one path segment on both sides, e.g. "branches/*" to "refs/heads/*".
 */
public class RefBinding {

    private final String path;
    private final String ref;

    public RefBinding(String path, String ref) {
        this.path = path;
        this.ref = ref;
    }

    public String getPath() {
        return path;
    }

    public RefName getRef() {
        return RefName.parse(ref);
    }

    public boolean isPattern() {
        return path.contains("*");
    }

    /** The concrete binding for path, or null when this binding does not map it. */
    public RefBinding matchPath(String path) {
        String name = match(this.path, path);
        return name == null ? null : resolve(name);
    }

    /** The concrete binding for ref, or null when this binding does not map it. */
    public RefBinding matchRef(RefName ref) {
        String name = match(this.ref, ref.getFullName());
        return name == null ? null : resolve(name);
    }

    /** Puts name in place of '*' on both sides. */
    public RefBinding resolve(String name) {
        return new RefBinding(path.replace("*", name), ref.replace("*", name));
    }

    private static String match(String pattern, String value) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(value) ? "" : null;
        }
        String prefix = pattern.substring(0, star);
        String suffix = pattern.substring(star + 1);
        if (value.length() <= prefix.length() + suffix.length() || !value.startsWith(prefix) || !value.endsWith(suffix)) {
            return null;
        }
        String name = value.substring(prefix.length(), value.length() - suffix.length());
        return name.contains("/") ? null : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RefBinding && ((RefBinding) o).path.equals(path) && ((RefBinding) o).ref.equals(ref);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + ref.hashCode();
    }

    @Override
    public String toString() {
        return path + ":" + ref;
    }
}
