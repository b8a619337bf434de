/*
 * Change sink whose onChange ignores every argument and does nothing.
 */
package app.rebase;

final class NoOpUpdateListener implements ChangeSink {

	public void onChange(ScmType scmType, GitRef refName,
			BlobId oldCommit, long size, boolean auto,
			Change reference, long time, boolean detached,
			boolean forcePush) {
	}
}
