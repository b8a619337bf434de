/*
 * Listener for the start, progress and finish of a rebase state; NONE is a shared
 * SilentRefListener.
 */
package app.rebase;

public interface RefListener {
	public static final RefListener NONE = new SilentRefListener();

	public void onStart(RebaseState state);

	public void onFinish(RebaseState state);

	public void onProgress(RebaseState state);
}
