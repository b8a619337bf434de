package org.vcs.git.attributes;

/** The state of an attribute: SET ("text"), UNSET ("-text") or a string ("text=auto"). */
public final class AttributeValue {

	public static final AttributeValue SET = new AttributeValue("true");

	public static final AttributeValue UNSET = new AttributeValue("false");

	public static AttributeValue of(final String value) {
		return new AttributeValue(value);
	}

	private final String value;

	private AttributeValue(final String value) {
		this.value = value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof AttributeValue && value.equals(((AttributeValue) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}

}
