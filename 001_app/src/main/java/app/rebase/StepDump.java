/*
 * Holds one fetch step's copy-from data, target and pending revisions, and logs them as text: the
 * sendCopyFrom flag first, then for each revision a fenced block holding 'r' with its number and
 * its message.
 */
package app.rebase;

import app.svn.remote.Logger;
import app.svn.remote.FetchTarget;
import app.svn.remote.PendingRevision;

import java.util.List;

class StepDump {
	boolean sendCopyFrom;
        final long copyFrom;
        final FetchTarget ref;
        private final List steps;
        public RevisionRange trace;
        final TimeoutConfigurator owner;

	StepDump(TimeoutConfigurator owner, boolean sendCopyFrom, long copyFrom, FetchTarget value, List steps, RevisionRange trace) {
		this.owner = owner;
		this.sendCopyFrom = sendCopyFrom;
		this.copyFrom = copyFrom;
		this.ref = value;
		this.steps = steps;
		this.trace = trace;
	}

	public void logDetails() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("sendCopyFrom=").append(this.sendCopyFrom).append('\n');
		for (Object step : steps) {
			// Each element must be a PendingRevision, or the cast fails with ClassCastException.
			PendingRevision todo = (PendingRevision)step;
			buffer.append("======").append('\n');
			buffer.append('r').append(todo.getRevision()).append('\n');
			// The message is appended as it is, so the closing fence follows its last character
			// directly unless the message ends with a newline.
			buffer.append(todo.getMessage());
			buffer.append("======").append('\n');
		}

		Logger.getInstance().info(buffer.toString());
	}
}
