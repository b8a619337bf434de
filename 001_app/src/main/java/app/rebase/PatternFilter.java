/*
 * Allows a change whose path matches any pattern, tested in both argument orders, or any exclude,
 * tested in one order. Any other change falls through to ALLOW_DELETE. denies always defers to
 * ALLOW_DELETE.
 */
package app.rebase;

import app.svn.remote.PathUtils;

import java.util.Iterator;
import java.util.List;

public class PatternFilter implements AllowPolicy {
	/**
	 * Raw lists read as String, so every element of both lists must be a String or the cast below
	 * fails.
	 */
	private final List patterns;
	private final List excludes;

	public PatternFilter(List patterns, List excludes) {
		this.patterns = patterns;
		this.excludes = excludes;
	}

	public boolean allows(RefChange refChange) {
		String entry = refChange.getPath();
		// isAncestor is tried with entry first and then with pattern first, so a match in either
		// direction allows the change.
		for (Iterator i = patterns.iterator(); i.hasNext();) {
			String pattern = (String)i.next();
			if (PathUtils.isAncestor(entry, pattern, false)
					|| PathUtils.isAncestor(pattern, entry,
							false)) {
				return true;
			}
		}
		// Excludes are tried only with the pattern first, and a match here also allows the change.
		for (Iterator i = excludes.iterator(); i.hasNext();) {
			String pattern = (String)i.next();
			if (PathUtils.isAncestor(pattern, entry, false)) {
				return true;
			}
		}
		return AllowPolicy.ALLOW_DELETE.allows(refChange);
	}

	public boolean denies(RefChange refChange) {
		return AllowPolicy.ALLOW_DELETE.denies(refChange);
	}
}
