/*
 * Failed checks throw a bare IllegalArgumentException or NullPointerException with no message;
 * checkNotNull returns its value so it can wrap an assignment.
 */
package org.tmatesoft.translator.util;

/**
 * The code's own precondition checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
