/*
 * Fetch stages, each with a short label that toString returns and fromLabel maps back to the
 * constant.
 */
package app.rebase;

public enum FetchState {
	NOT_STARTED("notStarted"), DETACHED_CHECKOUT("checkout"), DETACHED_FETCH(
			"fetch"), DETACHED_JOIN("join"), FINISHED("finished");

	private final String label;

	/**
	 * Linear search over the values; an unknown or null label returns null rather than throwing.
	 */
	public static FetchState fromLabel(String label) {
		for (FetchState s : values()) {
			if (s.label.equals(label)) {
				return s;
			}
		}
		return null;
	}

	private FetchState(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
