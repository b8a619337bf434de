package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.util.OperationFailedException;

public interface Releasable {
	void release() throws OperationFailedException;

	/**
	 * A single shared instance, created once with the interface.
	 */
	Releasable NOOP = new NoOpFinisher();

}
