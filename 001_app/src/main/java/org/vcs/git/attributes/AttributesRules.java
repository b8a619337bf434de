/*
 * Parses one .gitattributes-style file into two parallel lists: the pattern at index i goes with
 * the attribute list at index i. AttributesNode reads them from the last line back, so later lines
 * win. Blank and comment lines add nothing.
 */
package org.vcs.git.attributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.ignore.IgnoreRule;

/** The lines of one attributes file: a pattern and the attributes it gives, in file order. */
public class AttributesRules {

	/**
	 * Always the same length as attributes; AttributesNode reads both directly.
	 */
	final List<IgnoreRule> patterns = new ArrayList<IgnoreRule>();

	final List<List<Attribute>> attributes = new ArrayList<List<Attribute>>();

	public void parse(final Reader reader) {
		try {
			final BufferedReader lines = new BufferedReader(reader);
			for (String line = lines.readLine(); line != null; line = lines.readLine()) {
				// Trims, then splits on runs of whitespace, so "*.txt  text eol=crlf" gives the
				// pattern "*.txt" and two attribute words.
				final String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				}
				final List<Attribute> list = new ArrayList<Attribute>();
				for (int i = 1; i < words.length; i++) {
					add(list, words[i]);
				}
				patterns.add(new IgnoreRule(words[0]));
				attributes.add(list);
			}
		} catch (final IOException e) {
			// An IOException stops parsing and surfaces unchecked, with the lines read before it
			// still in the lists.
			throw new IllegalStateException(e);
		}
	}

	public boolean isEmpty() {
		return patterns.isEmpty();
	}

	private static void add(final List<Attribute> list, final String word) {
		final int eq = word.indexOf('=');
		// The prefix checks come before the "=" check, so "-eol" unsets eol and "!eol" resets it
		// with a null value.
		if (word.startsWith("-")) {
			list.add(new Attribute(word.substring(1), AttributeValue.UNSET));
		} else if (word.startsWith("!")) {
			list.add(new Attribute(word.substring(1), null));
		} else if (eq > 0) {
			list.add(new Attribute(word.substring(0, eq), AttributeValue.of(word.substring(eq + 1))));
		} else if ("binary".equals(word)) {
			// git's one built-in macro
			add(list, "-diff");
			add(list, "-merge");
			add(list, "-text");
		} else {
			// Any other word, such as "text", is set.
			list.add(new Attribute(word, AttributeValue.SET));
		}
	}

}
