/*
 * allows passes any change where either side has no head, and otherwise defers to DENY_ALL; denies
 * is true when the old entry is dirty or the new one is not.
 */
package app.rebase;

final class BothPresentFilter implements AllowPolicy {
	public boolean allows(RefChange refChange) {
		SvnRepoContext oldHead = refChange.getEntry(0);
		SvnRepoContext newHead = refChange.getEntry(1);
		if (oldHead.getHead() == null || newHead.getHead() == null) {
			return true;
		}
		return DENY_ALL.allows(refChange);
	}

	public boolean denies(RefChange refChange) {
		return refChange.getEntry(0).isDirty()
				|| !refChange.getEntry(1).isDirty();
	}
}
