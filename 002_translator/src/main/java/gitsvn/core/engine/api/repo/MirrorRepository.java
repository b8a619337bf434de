package gitsvn.core.engine.api.repo;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.svn.remote.GitConfigSource;
import app.svn.remote.GitDir;
import app.svn.remote.MetaStore;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import com.gitlib.internal.core.repo.GitConnection;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.commit.ConvertedPath;
import org.tmatesoft.translator.commit.Converter;

/**
 * A Git mirror of a Subversion repository: the engine's repository with its svn remote, and the
 * note store that records where each commit stands in Subversion.
 */
public class MirrorRepository implements GitConnection, Converter {

    private final GitConfigSource source;
    private Converter noteStore;

    private MirrorRepository(GitConfigSource source) {
        this.source = source;
    }

    public static MirrorRepository open(File gitDir, ConfigKeys keys, RepoCheck check) {
        return new MirrorRepository(GitConfigSource.open(gitDir, keys, check));
    }

    public GitConfigSource getSource() {
        return source;
    }

    public void setNoteStore(Converter noteStore) {
        this.noteStore = noteStore;
    }

    public Converter getNoteStore() {
        return noteStore;
    }

    public Converter getConverter() {
        return this;
    }

    public ConvertedPath findConvertedPath(BlobId commit) {
        return noteStore.findConvertedPath(commit);
    }

    /**
     * A commit sent to Subversion is also entered in the engine's revision map of its branch, and
     * the remote counts its revision as fetched, so that the next fetch starts after it.
     */
    public void recordConversion(BlobId commit, ConvertedPath path) {
        noteStore.recordConversion(commit, path);
        RemoteAccess remote = getSvnRemote();
        String root = remote.getRelativeUrl();
        String svnPath = path.getSvnPath().getPath();
        Change branch = remote.getRemote().getRefSpecs().findChange(root.isEmpty() ? svnPath : svnPath.substring(root.length() + 1));
        if (branch != null) {
            remote.getRevisionIndex(branch.getBranch()).addCommit(commit, path.getRevision());
            remote.updateLastFetched(path.getRevision());
        }
    }

    public RemoteConfigs getRemotes() {
        return source.getRemoteRegistry();
    }

    public RemoteAccess openRemote(RemoteConfig remote) {
        return source.createRemote(remote);
    }

    public RemoteAccess getSvnRemote() {
        return openRemote(getRemotes().getRemote(ScmType.SVN));
    }

    /** The svn metadata, where the first revision to translate is kept. */
    public MetaStore getMetadata() {
        return source.getMetaStore();
    }

    public GitDir getPaths() {
        return source.getGitDir();
    }

    public Repository getRepository() {
        return source.getRepository();
    }

    public Collection<GitRef> getRefs() {
        return source.listRefs();
    }

    /** The object the ref itself points at (an annotated tag is not peeled), or null. */
    public BlobId resolve(GitRef ref) {
        return source.resolveBlobIdOfRef(ref);
    }

    public boolean isBare() {
        return source.isBare();
    }

    public void close() {
        source.close();
    }
}
