package gitsvn.core.engine.api.mirror;

import app.rebase.ConfigKeys;
import app.rebase.RemoteUrl;
import app.rebase.RepoCheck;
import app.rebase.ScmType;
import app.rebase.SvnOptions;
import app.svn.remote.GitConfigSource;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RemoteConfigs;
import app.svn.remote.BranchLayout;
import gitsvn.core.engine.api.repo.MirrorRepository;

import java.io.File;

/**
 * An open Git mirror, from which its svn remote is made and fetched.
 */
public class MirrorSession {

    private final MirrorRepository repository;

    private MirrorSession(MirrorRepository repository) {
        this.repository = repository;
    }

    /** A null check is the engine's default one. */
    public static MirrorSession open(File gitDir, ConfigKeys keys, RepoCheck check) {
        return new MirrorSession(MirrorRepository.open(gitDir, keys, check == null ? RepoCheck.DEFAULT : check));
    }

    public MirrorRepository getRepository() {
        return repository;
    }

    public FetchCommand createFetch(ScmType remoteName) {
        return new FetchCommand(repository, remoteName);
    }

    /**
     * Makes the bare repository's svn remote fetch url, its branches mapped by layout, in place of
     * the one it had.
     */
    public void createMirror(RemoteUrl url, BranchLayout layout, ScmType remoteName) {
        GitConfigSource source = repository.getSource();
        RemoteConfigs remotes = source.getRemoteRegistry();
        if (remotes.findRemote(remoteName) != null) {
            remotes.removeRemote(source.getGitConfig(), remotes.getRemoteSection(), remoteName);
            source.getGitConfig().save();
        }
        source.createRepository(RemoteConfig.create(url, remoteName, layout, false), true, true, null, SvnOptions.DEFAULT);
    }

    public MirrorRepository unwrap() {
        return repository;
    }

    public void close() {
        repository.close();
    }
}
