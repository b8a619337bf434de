package lib.core.base.engine.common;

/**
 * Whether an editor drive is to stop: the drive of a thread that has been interrupted is
 * cancelled.
 */
public final class CancellationState {

    public static final CancellationState DEFAULT = new CancellationState();

    public boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }
}
