/*
 * Contract for releasing a resource, and NOOP is a shared NoOpFinisher instance.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.util.ReleaseException;

public interface Releasable {
	void release() throws ReleaseException;

	Releasable NOOP = new NoOpFinisher();

}
