/*
 * Result callback that stores the reported object id in slot 0 of the caller's array and then
 * throws AbortException, which SneakyThrows lets escape undeclared. The other arguments are
 * ignored.
 */
package app.rebase;

import java.util.List;

import lombok.SneakyThrows;

import app.svn.remote.config.attributes.AttributeKind;
import app.svn.remote.config.attributes.AttributeSet;
import app.errors.AbortException;

final class ResultCapture implements ResultCallback {
	final BlobId[] result;

	/**
	 * The array is kept by reference so the caller sees the write; it needs at least one slot.
	 */
	ResultCapture(final BlobId[] result) {
		this.result = result;
	}

	@SneakyThrows
	public void onResult(final BlobId objectId, final AttributeKind type,
			final AttributeSet attributes,
			final AttributeSet modifiedAttributes,
			final List updateLogResults,
			final List commitLogResults) {
		this.result[0] = objectId;
		throw new AbortException();
	}
}
