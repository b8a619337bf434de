/*
 * allows defers to ALLOW_ALL; denies is true when the old entry is dirty or the new one is not
 * dirty.
 */
package app.rebase;

final class NewRefFilter implements AllowPolicy {
	public boolean allows(RefChange refChange) {
		return ALLOW_ALL.allows(refChange);
	}

	public boolean denies(RefChange refChange) {
		return refChange.getEntry(0).isDirty()
				|| !refChange.getEntry(1).isDirty();
	}
}
