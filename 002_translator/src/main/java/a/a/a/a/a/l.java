package a.a.a.a.a;

/**
 * The code's own path helper, under the name it imports it by.
 */
public final class l {

    private l() {
    }

    /**
     * Whether path is ancestor or lies under it, its parts split by '/'; caseSensitive compares
     * letters as they are.
     */
    public static boolean a(String path, String ancestor, boolean caseSensitive) {
        if (!caseSensitive) {
            path = path.toLowerCase();
            ancestor = ancestor.toLowerCase();
        }
        return path.equals(ancestor) || path.startsWith(ancestor.endsWith("/") ? ancestor : ancestor + "/");
    }
}
