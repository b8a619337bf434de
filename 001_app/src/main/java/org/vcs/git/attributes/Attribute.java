package org.vcs.git.attributes;

/** One attribute of a .gitattributes line: its name and its value (null when it is reset with "!"). */
public final class Attribute {

	private final String key;

	private final AttributeValue value;

	public Attribute(final String key, final AttributeValue value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public AttributeValue getValue() {
		return value;
	}

}
