/*
 * Returns its argument, and throws NullPointerException when that argument is null.
 */
package lib.core.base.engine.model;

import java.util.Objects;

public final class Checks {

    private Checks() {
    }

    public static <T> T notNull(T value) {
        return Objects.requireNonNull(value);
    }
}
