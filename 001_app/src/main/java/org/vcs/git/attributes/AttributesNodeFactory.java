package org.vcs.git.attributes;

import java.util.HashMap;
import java.util.Map;

/** Makes the node of each directory's attributes file, chained to the nearest directory above that has one. */
public class AttributesNodeFactory {

	private final Map<String, AttributesNode> nodes = new HashMap<String, AttributesNode>();

	public AttributesNode create(final String dir, final AttributesRules rules) {
		final AttributesNode node = new AttributesNode(rules, dir, null);
		nodes.put(dir, node);
		for (final AttributesNode n : nodes.values()) {
			n.parent = nearestAbove(n.dir);
		}
		return node;
	}

	private AttributesNode nearestAbove(final String dir) {
		for (String d = dir; !d.isEmpty();) {
			d = d.contains("/") ? d.substring(0, d.lastIndexOf('/')) : "";
			if (nodes.containsKey(d)) {
				return nodes.get(d);
			}
		}
		return null;
	}

}
