package engine.core.git.internal.model;

/**
 * Told of the revisions a sync makes: the range, each change, and the end.
 */
public interface LogCallback {

    void onRange(long fromRevision, long toRevision);

    void onChange(long revision, String path, boolean isDirectory, ChangeType changeType, long toRevision);

    void onFinish();
}
