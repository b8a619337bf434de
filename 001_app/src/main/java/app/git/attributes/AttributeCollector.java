package app.git.attributes;

import org.vcs.git.attributes.Attribute;
import org.vcs.git.attributes.AttributeCallback;
import org.vcs.git.attributes.AttributeValue;

/** Collects the first "text" and "eol" attribute values. */
class AttributeCollector implements AttributeCallback {

	private static final String TEXT_ATTR = "text";

	private static final String EOL_ATTR = "eol";

	/**
	 * Stays null when no "text" attribute is reported for the path.
	 */
	private AttributeValue textValue = null;

	private AttributeValue eolValue = null;

	private boolean textSeen = false;

	private boolean eolSeen = false;

	/** {@inheritDoc} */
	public boolean onAttribute(final Attribute attribute) {
		String name = attribute.getKey();
		// Only the first "text" and first "eol" reported are kept; the seen flags make later
		// attributes with the same name be ignored.
		if (!textSeen && TEXT_ATTR.equals(name)) {
			textSeen = true;
			textValue = attribute.getValue();
		} else if (!eolSeen && EOL_ATTR.equals(name)) {
			eolSeen = true;
			eolValue = attribute.getValue();
		}
		return true;
	}

	/**
	 * @return the value of the "text" attribute
	 */
	public AttributeValue getText() {
		return textValue;
	}

	/**
	 * @return the value of the "eol" attribute
	 */
	public AttributeValue getEol() {
		return eolValue;
	}

}
