package org.vcs.git.attributes;

import java.util.List;

/**
 * The rules of the attributes file in one directory, in front of the rules of the directories
 * above it.
 */
public class AttributesNode {

	private final AttributesRules rules;

	final String dir;

	AttributesNode parent;

	public AttributesNode(final AttributesRules rules, final String dir, final AttributesNode parent) {
		this.rules = rules;
		this.dir = dir;
		this.parent = parent;
	}

	/**
	 * Reports the attributes of path (relative to the repository root) that this node's rules and
	 * then its parents' give, later lines before earlier ones.
	 */
	public void collect(final String path, final AttributeCallback callback) {
		if (dir.isEmpty() || path.startsWith(dir + "/")) {
			final String relative = dir.isEmpty() ? path : path.substring(dir.length() + 1);
			final String name = relative.substring(relative.lastIndexOf('/') + 1);
			for (int i = rules.patterns.size() - 1; i >= 0; i--) {
				final boolean nameOnly = rules.patterns.get(i).getNameOnly();
				if (rules.patterns.get(i).isMatch(nameOnly ? name : "/" + relative, false)) {
					final List<Attribute> list = rules.attributes.get(i);
					for (int j = list.size() - 1; j >= 0; j--) {
						if (!callback.onAttribute(list.get(j))) {
							return;
						}
					}
				}
			}
		}
		if (parent != null) {
			parent.collect(path, callback);
		}
	}

}
