/*
 * Resolves the git attributes that apply to a path. It finds the attributes node of the path's
 * nearest registered directory and, when the repository's info/attributes file has rules, chains
 * those rules on top. Directory nodes come in through register. Looking up a directory that was
 * not registered walks up its parents and stores the node it finds, so later lookups in that
 * directory are direct. The map starts with a root node, keyed by the empty path, that has no
 * rules and no parent.
 */
package app.git.attributes;

import app.svn.remote.IoUtil;
import app.svn.remote.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.vcs.git.attributes.AttributesNode;
import org.vcs.git.attributes.AttributesRules;
import org.eclipse.jgit.lib.Repository;

import app.errors.AppException;

/** The class that reads and caches attributes. */
class AttributesCache {

	/**
	 * Keys are directory paths, and values may be shared, since an unregistered directory is
	 * stored with its nearest ancestor's node.
	 */
	private final Map nodes;

	private final AttributesRules infoRules;

	public AttributesCache(final Repository repository) throws AppException {
		nodes = new HashMap();
		nodes.put("", new AttributesNode(new AttributesRules(), "", null));
		try {
			// A missing info/attributes file yields null and no rules; any other IOException is
			// rethrown as AppException.
			infoRules = loadInfoAttributes(repository);
		} catch (final IOException e) {
			throw AppException.wrap(e);
		}
	}

	/** Caches the attributes node for the supplied path. */
	public void register(final String path, final AttributesNode node) {
		nodes.put(path, node);
	}

	public AttributeCollector getAttributes(final String path) {
		final AttributeCollector collector = new AttributeCollector();
		final AttributesNode node = getNode(PathUtils.getParent(path));
		// The collector keeps the first text and eol values it sees, so which rules win depends on
		// the order in which collect visits the chained nodes.
		final AttributesNode chained = chain(node, infoRules);
		if (chained != null) {
			chained.collect(path, collector);
		}
		return collector;
	}

	/**
	 * For "a/b" with only "a" registered, the lookup falls back to the node of "a" and stores it
	 * under "a/b".
	 */
	private AttributesNode getNode(final String path) {
		final AttributesNode n = (AttributesNode) nodes.get(path);
		if (n != null) {
			return n;
		} else {
			final String parentdir = PathUtils.getParent(path);
			final AttributesNode parent = getNode(parentdir);
			nodes.put(path, parent);
			return parent;
		}
	}

	private static AttributesNode chain(final AttributesNode n, final AttributesRules rules) {
		if (rules == null || rules.isEmpty()) {
			return n;
		}
		return new AttributesNode(rules, "", n);
	}

	private static AttributesRules loadInfoAttributes(final Repository repository) throws IOException {
		final File file = new File(repository.getDirectory(), "info/attributes");
		final AttributesRules rules = new AttributesRules();
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			rules.parse(reader);
		} catch (final FileNotFoundException e) {
			return null;
		} finally {
			IoUtil.closeQuietly(reader);
		}
		return rules;
	}

}
