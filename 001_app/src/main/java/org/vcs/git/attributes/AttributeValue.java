package org.vcs.git.attributes;

/** The state of an attribute: SET ("text"), UNSET ("-text") or a string ("text=auto"). */
public final class AttributeValue {

	public static final AttributeValue SET = new AttributeValue("set", true);

	public static final AttributeValue UNSET = new AttributeValue("unset", true);

	public static AttributeValue of(final String value) {
		return new AttributeValue(value, false);
	}

	private final String value;

	/** SET and UNSET, which no string value equals. */
	private final boolean state;

	private AttributeValue(final String value, final boolean state) {
		this.value = value;
		this.state = state;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof AttributeValue && value.equals(((AttributeValue) o).value) && state == ((AttributeValue) o).state;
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
