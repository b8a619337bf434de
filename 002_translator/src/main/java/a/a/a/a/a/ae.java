package a.a.a.a.a;

/**
 * The code's own precondition checks, under the name it imports them by.
 */
public final class ae {

    private ae() {
    }

    public static void a(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static Object a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
