/*
 * Adapts change notifications to a Recorder: a non-null change is passed on with its timestamp and
 * the fixed journal directory, and every other argument is ignored.
 */
package app.rebase;

import app.svn.remote.GitDir;

class JournalCallback implements ChangeSink
{
	final GitDir journal;
	final Recorder callback;

	JournalCallback(Recorder callback, GitDir journal)
	{
		this.callback = callback;
		this.journal = journal;
	}

	@Override
	public void onChange(ScmType type, GitRef ref, BlobId sha1, long oldHeadRev, boolean diff, Change change, long timestamp,
		boolean merge, boolean dryRun)
	{
		if (change == null) {
			return;
		}
		callback.record(change, timestamp, journal);
	}
}
