/*
 * An input stream that rewrites the line endings of a source stream through SVNKit's translator
 * and hands every read and close to it.
 */
package app.git.attributes;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.internal.wc.admin.SVNTranslatorInputStream;

import app.svn.remote.eol.LineEnding;

public class EolConvertingStream extends java.io.InputStream {

	private final SVNTranslatorInputStream translator;

	public EolConvertingStream(final java.io.InputStream source, final LineEnding eol) {
		super();
		// LF selects LF bytes; any other LineEnding, including null, selects CRLF bytes.
		translator = new SVNTranslatorInputStream(source, eol == LineEnding.LF ? SVNProperty.EOL_LF_BYTES : SVNProperty.EOL_CRLF_BYTES, true, null, true);
	}

	public int read() throws IOException {
		return translator.read();
	}

	public int read(final byte[] b) throws IOException {
		return translator.read(b);
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		return translator.read(b, off, len);
	}

	public void close() throws IOException {
		translator.close();
	}

}
