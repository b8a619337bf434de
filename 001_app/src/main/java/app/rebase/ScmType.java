/*
 * SCM type compared by name: instances of exactly the same class with equal names are equal and
 * hash alike. SVN is a shared instance named svn.
 */
package app.rebase;

public class ScmType {
	public static final ScmType SVN = new ScmType("svn");
	private final String name;

	/**
	 * name must be non-null, since equals and hashCode call methods on it.
	 */
	public ScmType(final String name) {
		this.name = name;
	}

	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ScmType t = (ScmType)obj;

		return !name.equals(t.name) ? false : true;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
