/*
 * Parses each attributes file a walk delivers into rules, builds a node for its directory with the
 * node factory and registers it in its own cache. Building that cache reads info/attributes.
 */
package app.git.attributes;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;
import org.vcs.git.attributes.AttributesNodeFactory;
import org.vcs.git.attributes.AttributesRules;

import app.errors.AppException;

class AttributesLoader implements ContentVisitor {

	private final AttributesNodeFactory attributes;

	private final AttributesCache cache;

	public AttributesLoader(final Repository repository) throws AppException {
		attributes = new AttributesNodeFactory();
		cache = new AttributesCache(repository);
	}

	public void accept(final String path, final byte[] content) {
		final AttributesRules rules = new AttributesRules();
		// The bytes are decoded with the platform default charset.
		rules.parse(new InputStreamReader(new ByteArrayInputStream(content)));
		cache.register(path, attributes.create(path, rules));
	}

	public AttributesCache getCache() {
		return cache;
	}

}
