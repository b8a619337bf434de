/*
 * Policy whose allows and denies both return true for every ref change.
 */
package app.rebase;

final class AlwaysFilter implements AllowPolicy {
	public boolean allows(RefChange refChange) {
		return true;
	}

	public boolean denies(RefChange refChange) {
		return true;
	}
}
