/*
 * Value key pairing a Git ref with a skip count, equal only when both match; ref must be non-null
 * for equals and hashCode.
 */
package app.rebase;

public class RefSkipKey {

	private final GitRef ref;
	private final int skip;

	public RefSkipKey(GitRef ref, int skip) {
		this.ref = ref;
		this.skip = skip;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o != null && this.getClass() == o.getClass()) {
			RefSkipKey refSkipKey = (RefSkipKey) o;
			return this.skip != refSkipKey.skip ? false : this.ref.equals(refSkipKey.ref);
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Example: a skip of 0 leaves the ref's hash unchanged, while small skips flip only its
		// low bits.
		int result = this.ref.hashCode();
		result ^= this.skip;
		return result;
	}

	public String toString() {
		return "ref=" + this.ref + ", skip=" + this.skip;
	}

	public GitRef getRef() {
		return this.ref;
	}

	public int getSkip() {
		return this.skip;
	}

}
