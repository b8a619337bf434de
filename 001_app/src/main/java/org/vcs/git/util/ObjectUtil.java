package org.vcs.git.util;

import java.util.Objects;

public final class ObjectUtil {

	private ObjectUtil() {
	}

	/** Equal when both are null or a equals b. */
	public static boolean equal(final Object a, final Object b) {
		return Objects.equals(a, b);
	}

}
