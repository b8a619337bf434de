/*
 * Gives one SVN remote access to both its stored settings and the live repository. Stored values
 * are read through RemoteConfigEditor, loaded anew by openSvnConfig on each call. Values missing
 * there, such as the UUID, root URL or last fetched revision, are fetched from the server or
 * recovered from per-ref revision info, then written back with save. Every repository connection
 * comes from the UrlMapper, and createFetcher combines the stored state into an SvnFetcher.
 */
package app.svn.remote;

import app.rebase.LogRange;
import app.rebase.Change;
import app.rebase.GitRef;
import app.rebase.RemoteUrl;
import app.rebase.ScmType;
import app.svn.remote.log.LogFilter;
import app.svn.remote.fetch.Fetcher;
import app.svn.remote.fetch.SvnFetcher;
import app.errors.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RemoteAccess {

    private final GitConfigSource gitRepository;
    private final RemoteConfig remoteConfig;
    private final UrlMapper repositoryProvider;

    public RemoteAccess(RemoteConfig remote, GitConfigSource gitRepository, UrlMapper repositoryProvider) {
        this.gitRepository = gitRepository;
        this.remoteConfig = remote;
        this.repositoryProvider = repositoryProvider;
    }

    public RemoteConfig getRemote() {
        return remoteConfig;
    }

    public RemoteUrl getRemoteRoot() {
        return remoteConfig.getUrl();
    }

    public ScmType getRemoteName() {
        return remoteConfig.getRemoteName();
    }

    public String getUuid() {
        // Passes force as true, so a UUID absent from the settings is fetched from the server and
        // stored.
        return resolveUuid(true);
    }

    /**
     * A rewriteUUID configured on the remote wins. Otherwise the stored UUID is used, and a
     * missing one is fetched only when force is true; a fetched UUID is saved, since create is
     * passed as true.
     */
    public String resolveUuid(boolean force) {
        String rewriteUuid = remoteConfig.getRewriteUuid();
        if (null != rewriteUuid) {
            return rewriteUuid;
        }

        return resolveStoredUuid(true, force);
    }

    public long getHeadRevision() {
        return fetchHeadRevision(true);
    }

    public long getLastFetchedRevision() {
        return findLastFetchedRevision(true);
    }

    /**
     * Returns the smallest first revision over all listed refs, or -1 when none are listed. File
     * paths become ref names with forward slashes.
     */
    public long getMinimumRevision() {
        Collection refs = gitRepository.listMatchingPaths();
        long min = -1;
        for (Object aRef : refs) {
            GitRef ref = GitRef.of(((File) aRef).getPath().replace(File.separatorChar, '/'));
            RevisionInfo ctx = getSvnRevision(ref);
            long firstRevision = ctx.getFirstRevision();
            if (min == -1 || firstRevision < min) {
                min = firstRevision;
            }
        }
        return min;
    }

    /**
     * Each call builds and loads a new editor, so every method works on its own fresh copy of the
     * stored settings.
     */
    public RemoteConfigEditor openSvnConfig() {
        RemoteConfigEditor res = new RemoteConfigEditor(gitRepository, getRemoteName());
        try {
            res.load();
        } catch (IOException e) {
            throw AppException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
        return res;
    }

    public RemoteUrl getRootUrl() {
        return Logger.ensure(resolveRootUrl(true, true));
    }

    public String getRelativeUrl() {
        return getRelativePath(getRootUrl());
    }

    /**
     * The stored last-fetched value is capped by the stored minimum revision; e.g. last fetched
     * 120 and minimum 100 give 100. When the result is -1 and recover is set, it is rebuilt as the
     * highest last revision among refs matched by the remote's ref specs. For example, refs at 10
     * and 15 give 15, which is then persisted.
     */
    public long findLastFetchedRevision(boolean recover) {
        RemoteConfigEditor cfg = openSvnConfig();

        long res = cfg.getLastFetched();

        res = Math.min(res, cfg.getMinimumRevision());

        if (res == -1 && recover) {
            Collection refs = gitRepository.listMatchingPaths();
            for (Object aRef : refs) {
                GitRef ref = GitRef.of(((File) aRef).getPath().replace(File.separatorChar, '/'));
                if (null == remoteConfig.getRefSpecs().find(ref)) {
                    continue;
                }
                RevisionInfo ctx = getSvnRevision(ref);
                long cur = ctx.getLastRevision();
                if (res < cur) {
                    res = cur;
                }
            }
            if (res != -1) {
                // updateLastFetched looks up the current value with recover false, so this nested
                // lookup does not start another recovery.
                updateLastFetched(res);
            }
        }
        return res;
    }

    /**
     * Failures to open or test the connection become false instead of an exception; other
     * exception types still propagate.
     */
    public boolean canConnect() {
        boolean res = false;
        try {
            SVNRepository repo = getRepository();
            repo.testConnection();
            res = true;
        } catch (AppException e) {
            // nothing to do here, just don't accept this URL
        } catch (SVNException e) {
            // nothing to do here, just don't accept this URL
        }
        return res;
    }

    /**
     * A stored root is reused only while it is an ancestor of the remote URL. Otherwise null is
     * returned when store is false, or the root is fetched from the server. The fetched root is
     * written back only when fetch is set and the remote's URL source reports an override.
     */
    public RemoteUrl resolveRootUrl(boolean fetch, boolean store) {
        boolean saveRoot = fetch && isRemoteUrlOverridden();

        RemoteConfigEditor cfg = openSvnConfig();
        RemoteUrl res = cfg.getRootUrl();
        if (res == null || !SVNPathUtil.isAncestor(res.toString(), remoteConfig.getUrl().toString())) {
            if (!store) {
                return null;
            }

            res = fetchRootUrl();

            if (saveRoot) {
                cfg.setRootUrl(res);
                cfg.save();
            }
        }

        return res;
    }

    public void clearConfig() {
        RemoteConfigEditor editor = openSvnConfig();
        editor.clear();
        editor.save();
    }

    public long fetchHeadRevision(boolean validate) {
        SVNRepository repo = openRootRepository(validate);
        long res;
        try {
            res = repo.getLatestRevision();
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
        return res;
    }

    /**
     * A server that returns no UUID skips the check. The first known UUID is stored, and a
     * differing one aborts.
     */
    public void verifyUuid() throws AppException {
        RemoteConfigEditor cfg = openSvnConfig();
        String storedUuid = cfg.getUuid();
        String remoteUuid = fetchRemoteUuid();
        if (remoteUuid != null) {
            if (storedUuid == null) {
                cfg.setUuid(remoteUuid);
                cfg.save();
            } else if (!remoteUuid.equals(storedUuid)) {
                throw new AppException("UUID mismatch: an attempt to work with bad repository");
            }
        }
    }

    public String fetchRemoteUuid() {
        SVNRepository repo = getRepository();
        String res;
        try {
            res = repo.getRepositoryUUID(true);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
        return res;
    }

    public void clearRewriteRoot() {
        RemoteConfigEditor cfg = openSvnConfig();
        cfg.clearRewriteRoot();
        cfg.save();
    }

    public SVNRepository getRepository() {
        return openRootRepository(true);
    }

    public SVNRepository getRepositoryNoValidation() {
        return openRootRepository(false);
    }

    /**
     * Asks for info on the URL itself (empty path) at revId; a null answer means nothing exists
     * there at that revision.
     */
    public boolean hasRevision(RemoteUrl url, long revId, boolean force) {
        SVNRepository repo = openRepositoryForUrl(url, force);
        boolean res = false;
        try {
            res = repo.info("", revId) != null;
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
        return res;
    }

    /**
     * Relative paths are resolved against the remote URL, not against the repository root from
     * resolveRootUrl.
     */
    public SVNRepository openRepositoryAt(String relPath, boolean validate) {
        RemoteUrl url = getRemoteRoot().resolve(relPath, true);
        return openRepositoryForUrl(url, validate);
    }

    public SVNRepository openRepositoryForRef(Change ref, boolean validate) {
        RemoteUrl url = getRemoteRoot().resolve(ref.getPath(), true);
        return openRepositoryForUrl(url, validate);
    }

    public SVNRepository openRepositoryForUrl(RemoteUrl url, boolean validate) {
        return repositoryProvider.open(url, validate);
    }

    public RevisionInfo getSvnRevision(GitRef ref) {
        return getSvnRevision(ref, true);
    }

    /**
     * A UUID lookup failure is swallowed and a null UUID used, so revision info can still be
     * built. The create flag decides whether a missing UUID is fetched from the server.
     */
    public RevisionInfo getSvnRevision(GitRef ref, boolean create) {
        String uuid;
        try {
            uuid = resolveUuid(create);
        } catch (AppException e) {
            uuid = null;
        }

        return new SvnRevisionInfo(gitRepository, uuid, ref.getName());

    }

    /**
     * Unlike getSvnRevision, a failure to resolve the UUID propagates here.
     */
    public RevisionIndex getRevisionIndex(GitRef ref) {
        return new SvnRevisionInfo(gitRepository, getUuid(), ref.getName());
    }

    public String getRelativePath(RemoteUrl url) {
        return SVNPathUtil.getRelativePath(url.getUrl(), getRemoteRoot().getUrl());
    }

    /**
     * Only moves forward: a revision at or below the stored value is ignored, e.g. stored 50 and
     * new 40 leaves 50.
     */
    public void updateLastFetched(long revision) {
        long last = findLastFetchedRevision(false);

        if (last >= revision) {
            return;
        }

        writeLastFetched(revision);
    }

    /**
     * Writes the same value as both last fetched and minimum revision, so findLastFetchedRevision
     * is not capped by an older minimum.
     */
    public void writeLastFetched(long revision) {
        Logger.getInstance().info("Updating latest fetched revision for svn-remote \"" + this.remoteConfig.getRemoteName() + "\" to r" + revision);
        RemoteConfigEditor cfg = new RemoteConfigEditor(gitRepository, remoteConfig.getRemoteName());
        try {
            cfg.load();
            cfg.setLastFetched(revision);
            cfg.setMinimumRevision(revision);
            cfg.save();
        } catch (ConfigInvalidException e) {
            throw AppException.wrap(e);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Reads the last fetched revision with recovery enabled. The parent filter is bound to that
     * revision when it is above 0, else built from the remote URL alone.
     */
    public Fetcher createFetcher(long fromRevision, long toRevision, long startRevision, long maxRevisions, LogFilter filter) {
        RemoteUrl baseUrl = getRemote().getBaseUrl();
        RemoteUrl rootUrl = getRemote().getUrl();
        long lastFetchedRev = getLastFetchedRevision();
        LogRange parentFilter = lastFetchedRev > 0 ? LogRange.of(rootUrl, lastFetchedRev) : LogRange.of(rootUrl);
        String uuid = getUuid();
        return new SvnFetcher(repositoryProvider, fromRevision, toRevision, parentFilter, baseUrl, uuid, getRelativeUrl(), startRevision, maxRevisions, filter);
    }

    public void setUuid(final String uuid) {
        RemoteConfigEditor cfg = openSvnConfig();
        cfg.setUuid(uuid);
        cfg.save();
    }

    private SVNRepository openRootRepository(boolean validate) {
        return openRepositoryForUrl(getRemoteRoot(), validate);
    }

    /**
     * Returns the stored UUID when present. Only with fetch set is the server asked, and only with
     * create set is a non-null answer saved.
     */
    private String resolveStoredUuid(boolean create, boolean fetch) {
        RemoteConfigEditor cfg = openSvnConfig();
        String res = cfg.getUuid();
        if (null != res) {
            return res;
        }

        if (!fetch) {
            return null;
        }

        res = fetchRemoteUuid();
        if (res != null && create) {
            cfg.setUuid(res);
            cfg.save();
        }

        return res;
    }

    /**
     * Uses the validated root connection and forces a server call for the repository root.
     */
    private RemoteUrl fetchRootUrl() {
        RemoteUrl res;
        try {
            SVNRepository repo = getRepository();

            String svnUrl = repo.getRepositoryRoot(true).toString();
            res = RemoteUrl.of(svnUrl);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        }
        return res;
    }

    private boolean isRemoteUrlOverridden() {
        return remoteConfig.getUrlSource().isOverridden();
    }
}
