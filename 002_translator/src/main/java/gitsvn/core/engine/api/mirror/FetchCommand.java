package gitsvn.core.engine.api.mirror;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.FetchReporter;
import app.rebase.ScmType;
import app.rebase.TimeoutConfigurator;
import app.rebase.UpdateListener;
import app.svn.remote.RemoteAccess;
import engine.core.git.internal.model.LogCallback;
import gitsvn.core.engine.api.repo.MirrorRepository;
import shared.common.lang.core.svn.SvnPath;

import org.tmatesoft.translator.commit.ConvertedPath;

/**
 * The engine's fetch of a mirror's svn remote, which records the revision and Subversion path of
 * each new commit it fetches in the mirror's note store.
 */
public class FetchCommand extends TimeoutConfigurator {

    private final MirrorRepository repository;
    private UpdateListener listener = UpdateListener.NO_OP;
    private long minRevision = -1;

    FetchCommand(MirrorRepository repository, ScmType remoteName) {
        super(repository.getSource(), remoteName, null);
        this.repository = repository;
    }

    /** Told of every fetched commit. */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /** The first revision to fetch while no later one has been fetched. */
    public void setMinRevision(long minRevision) {
        this.minRevision = minRevision;
    }

    public void run(LogCallback callback) {
        final RemoteAccess remote = repository.getSvnRemote();
        if (minRevision > remote.getLastFetchedRevision()) {
            setStartRevision(minRevision);
        }
        final String root = remote.getRelativeUrl();
        setUpdateListener(new UpdateListener() {
            public void handle(BlobId commit, Change branch, long revision) {
                // A branch or tag made by a plain copy points at a commit that is already recorded.
                if (repository.getNoteStore().findConvertedPath(commit) == null) {
                    String path = root.isEmpty() ? branch.getPath() : root + "/" + branch.getPath();
                    repository.getNoteStore().recordConversion(commit, new ConvertedPath(new SvnPath(path), revision));
                }
                listener.handle(commit, branch, revision);
            }
        });
        try {
            execute(FetchReporter.NONE);
        } finally {
            callback.onFinish();
        }
    }
}
