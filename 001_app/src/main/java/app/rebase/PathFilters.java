/*
 * Holds immutable include, exclude, push, fetch and tag lists plus a force flag, with null lists
 * read as empty; getActiveList returns the fetches when force is set and the includes otherwise.
 */
package app.rebase;

import java.util.Collections;
import java.util.List;

public class PathFilters {
	/**
	 * Force is off and every list is empty, so getActiveList gives an empty list.
	 */
	public static final PathFilters EMPTY = new PathFilters(false, null, null, null, null, null);

	private final List includes;
	private final List excludes;
	private final List tags;
	private final List pushes;
	private final List fetches;
	private final boolean force;

	public PathFilters(boolean force, List includes, List excludes, List pushes, List fetches, List tags) {
		this.force = force;
		this.includes = toUnmodifiable(includes);
		this.excludes = toUnmodifiable(excludes);
		this.pushes = toUnmodifiable(pushes);
		this.fetches = toUnmodifiable(fetches);
		this.tags = toUnmodifiable(tags);
	}

	public List getIncludes() {
		return includes;
	}

	public List getExcludes() {
		return excludes;
	}

	public List getPushes() {
		return pushes;
	}

	public List getFetches() {
		return fetches;
	}

	public List getTags() {
		return tags;
	}

	public boolean isForce() {
		return force;
	}

	public List getActiveList() {
		return isForce() ? getFetches() : getIncludes();
	}

	private static List toUnmodifiable(List list) {
		// The list is wrapped, not copied, so later changes the caller makes to its own list show
		// through the read-only view.
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}
}
