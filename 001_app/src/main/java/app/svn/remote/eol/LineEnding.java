package app.svn.remote.eol;

import org.vcs.git.attributes.AttributeValue;

/** The line ending a checkout writes. */
public enum LineEnding {

	LF, CRLF;

	/** The ending an eol value names ("lf", "crlf", "native"), or null for any other value. */
	public static LineEnding forValue(final AttributeValue value) {
		final String name = value == null ? "" : value.toString().toLowerCase();
		if ("native".equals(name)) {
			return "\r\n".equals(System.lineSeparator()) ? CRLF : LF;
		}
		return "lf".equals(name) ? LF : "crlf".equals(name) ? CRLF : null;
	}

}
