/*
 * Rewrites the svn submodule list of a repository. run gathers each submodule's status through
 * SvnSubmoduleStatus with status checks on. It then either edits the entries matched by the
 * filters or, in recursive mode, appends one new entry built from newName, newBranch and newUrl,
 * and saves the list to the file returned by the git dir's getFile. Entries that need refreshing
 * open the submodule's own repository and run a read-only UpdateRunner with a ReferenceCallback
 * listener. When that listener does not flag the submodule, the entry is filled from the
 * submodule's single remote. Filters and options must be set before run.
 */
package app.rebase;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import app.errors.AppException;
import app.errors.ConfigException;
import app.svn.remote.ConfigEditor;
import app.svn.remote.Logger;
import app.svn.remote.RemoteConfig;
import app.svn.remote.SubmoduleEntry;
import app.svn.remote.SubmoduleList;
import app.svn.remote.SvnContext;
import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;
import app.svn.remote.SvnRemote;

public class SubmoduleUpdater extends BaseStep {

    private String path;
    private String url;
    private String newBranch;
    private boolean recursive;
    private String newName;
    private String newUrl;
    private SvnContext context;

    public SubmoduleUpdater(GitConfigSource repository) {
        super(repository);
    }

    @Override
    protected void run(
        FetchReporter listener
    ) {
        final List<SubmoduleStatusEntry> entries = this.collectStatuses(listener);

        final SubmoduleList submodules = this.buildUpdatedConfig(entries);

        // A null list means no entry matched, which was already logged, so the file is left
        // untouched.
        if (submodules == null) {
            return;
        }

        writeConfig(submodules);
    }

    @Override
    protected void prepare() {
        final boolean filteringByPath = this.path != null;
        final boolean filteringByUrl = this.url != null;

        // Path and url filters are exclusive; setPath and setUrl each clear the other, so this
        // holds after any setter call.
        Logger.check(!(filteringByPath && filteringByUrl));
    }

    @Override
    protected void init() {
        // Clear conditions & params
        this.setPath(null);
        // setPath(null) above also clears url, so after init both filters are null, recursive is
        // off and newName is null.
        this.setRecursive(false);
        this.setNewName(null);
    }

    private SubmoduleList buildUpdatedConfig(List<SubmoduleStatusEntry> entries) {
        SubmoduleList submodules;
        // Recursive mode appends a new submodule; otherwise existing entries are reconfigured in
        // place.
        if (this.recursive) {
            submodules = updateAll(entries);
        } else {
            submodules = updateMatching(entries);
        }
        return submodules;
    }

    private void writeConfig(SubmoduleList submodules) {
        submodules.saveTo(this.repository.getGitDir().getFile(), this.repository);
    }

    private List<SubmoduleStatusEntry> collectStatuses(FetchReporter listener) {
        final PathFilters result = this.newStatusCommand(listener)
            .getResult();

        // Only the active list is used; each status in it was computed with checkStatus on.
        return result.getActiveList();
    }

    private SvnSubmoduleStatus newStatusCommand(FetchReporter listener) {
        final SvnSubmoduleStatus status = new SvnSubmoduleStatus(this.repository);
        // Per-entry checks give the OK, NO_HEAD, SWITCHED and similar states that applyStatus
        // switches on; without them every entry would reach the UNKNOWN branch.
        status.setCheckStatus(true);
        status.end(listener);
        return status;
    }

    /**
     * Selecting by path drops any url filter, and setUrl below does the reverse, keeping the two
     * exclusive.
     */
    public void setPath(String path) {
        this.path = path;
        this.url = null;
    }

    public void setUrl(String url) {
        this.url = url;
        this.path = null;
    }

    public void setNewBranch(String newBranch) {
        this.newBranch = newBranch;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public void setNewUrl(String newUrl) {
        this.newUrl = newUrl;
    }

    private SubmoduleList updateAll(List<SubmoduleStatusEntry> entries) {
        // Rejects the new entry if an existing entry already has newName as its name or newUrl as
        // its path; with both null nothing matches and the check passes.
        checkNotDuplicate(entries, this.newName, this.newUrl);
        // UNKNOWN is only forwarded to updateSubmodule and from there to its listener; no branch
        // here switches on it.
        return buildConfig(entries, this.createRootEntry(BranchStatus.UNKNOWN));
    }

    private SubmoduleList updateMatching(List<SubmoduleStatusEntry> entries) {
        final SubmoduleList properties = new SubmoduleList();
        boolean updated = false;
        for (SubmoduleStatusEntry statusEntry : entries) {
            // Matched entries get the user edits plus a status-driven refresh; all others are
            // copied unchanged, so the list keeps its order and size.
            if (matchesSubmodule(statusEntry, this.path, this.url)) {
                updated = true;
                properties.add(this.updateEntry(statusEntry));
            } else {
                properties.add(statusEntry.getEntry());
            }
        }

        // With neither filter set, matchesSubmodule is false for every entry, so this branch is
        // taken and nothing is saved.
        if (!updated) {
            Logger.get().info("Couldn't find a submodule to reconfigure");
            return null;
        }

        return properties;
    }

    private SubmoduleList buildConfig(List<SubmoduleStatusEntry> entries, SubmoduleEntry rootEntry) {
        final SubmoduleList properties = new SubmoduleList();
        for (SubmoduleStatusEntry statusEntry : entries) {
            properties.add(statusEntry.getEntry());
        }
        // The new entry goes last, after every existing entry copied unchanged.
        properties.add(rootEntry);
        return properties;
    }

    private SubmoduleEntry updateEntry(SubmoduleStatusEntry statusEntry) {
        final SubmoduleEntry entry = statusEntry.getEntry();
        // ConfigEditor.of starts from the current entry, so fields the user did not set keep their
        // stored values.
        final ConfigEditor editor = this.applyEdits(ConfigEditor.of(entry));
        // applyStatus mutates this same editor, so the build includes both the user edits and any
        // data refreshed from the sub-repository.
        return applyStatus(statusEntry.getStatus(), editor, entry.getName(), entry.getPath()).build();
    }

    private ConfigEditor applyEdits(ConfigEditor editor) {
        // Apply user changes
        if (this.newName != null) {
            editor.setName(this.newName);
        }
        if (this.newBranch != null) {
            editor.setBranch(this.newBranch);
        }
        if (this.newUrl != null) {
            editor.setUrl(this.newUrl);
        }
        return editor;
    }

    private SubmoduleEntry createRootEntry(BranchStatus status) {
        // Starts from an empty editor, unlike updateEntry, so only the given values and what the
        // sub-repository reports end up in the entry.
        final ConfigEditor editor = ConfigEditor.create();
        // Apply user changes
        if (this.newBranch != null) {
            editor.setBranch(this.newBranch);
        }
        if (this.newUrl != null) {
            editor.setUrl(this.newUrl);
        }
        if (this.newName != null) {
            editor.setName(this.newName);
        }
        // newUrl is passed as the path that gets resolved for the sub-repository, and is the
        // entry's path.
        editor.setPath(this.newUrl);
        // Values set above may be overwritten by data read from the sub-repository at newUrl.
        return updateSubmodule(editor, status, newName, newUrl);
    }

    @SneakyThrows
    private ConfigEditor applyStatus(BranchStatus status, ConfigEditor editor, String name, String path) {
        switch (status) {
            // An up-to-date submodule keeps only the user edits.
            case OK: {
                break;
            }
            // A submodule without a checkout or without a HEAD cannot be read, so the whole update
            // stops with an error.
            case NOT_INITIALIZED: {
                throw new AppException("Cannot update svn submodule \"" + name + "\": it is not initialized");
            }
            case NO_HEAD: {
                throw new AppException("Cannot update svn submodule \"" + name + "\": it has no HEAD commit");
            }
            case SWITCHED:
            case URL_MISMATCH: {
                Logger.get().info("Altering svn submodule \"" + name + "\" configuration");
                // The entry it returns is discarded; only its changes to editor matter, and
                // updateEntry builds the editor again.
                updateSubmodule(editor, status, name, path);
                break;
            }
            case UNKNOWN: {
                Logger.fail("Status type " + status + " is not supported yet in svn submodule reconfiguration");
                // falls through
            }
            default: {
                Logger.fail("Unknown status type " + status + " of svn submodule \"" + name + "\"");
                break;
            }
        }

        return editor;
    }

    @SneakyThrows
    private SubmoduleEntry updateSubmodule(ConfigEditor editor, BranchStatus status, String name, String path) {
        // The entry path is encoded and resolved under the git dir; a null result means the
        // location could not be resolved and the update is refused.
        final File pathFile = this.repository
            .getGitDir()
            .resolve(this.repository.getPathEncoder().encode(path));
        if (pathFile == null) {
            throw new AppException("Attempting to access to " + path + ", not updating such submodule");
        }

        // Opened with this repository's settings and closed in the finally block on every exit,
        // including exceptions.
        final GitConfigSource subRepository = GitConfigSource.open(pathFile, null, this.repository.getRepoSettings());
        try {
            // One-element array so the listener, created before the run, can flag back that it
            // handled the submodule.
            final boolean[] present = {false};

            final UpdateRunner update = new UpdateRunner(subRepository);
            update.setReadOnly(true);
            update.setAutoCommit(false);
            update.setListener(new ReferenceCallback(this, editor, status, name, subRepository, present));

            update.end(FetchReporter.NONE);

            // When the flag was never set, the editor is filled from the sub-repository's single
            // remote instead.
            if (!present[0]) {
                applyInitialConfig(editor, name, subRepository);
            }

            return editor.build();
        } finally {
            subRepository.close();
        }
    }

    private void applyInitialConfig(ConfigEditor editor, String name, GitConfigSource subRepository) throws AppException {
        final Collection<RemoteConfig> remotes = subRepository.getRemoteRegistry().getRemotes();
        // Exactly one remote is required; for example two remotes or none raise an error that
        // reports the count.
        if (remotes.size() != 1) {
            throw new AppException("Cannot add repository at " + subRepository.getGitDir().getPath() + " as a submodule: its has " + remotes.size() + " svn remotes");
        }

        final Iterator<RemoteConfig> it = remotes.iterator();
        Logger.check(it.hasNext());
        RemoteConfig remote = it.next();

        // Passed as unpushedRevision, so 0 passes the unpushed-commit check in applyUpdate; the -1
        // further down becomes the entry's revision.
        long revision = 0;
        applyUpdate(editor,
            BranchStatus.NO_HEAD,
            remote.getRemoteName(),
            revision,
            remote.getRefSpecs().getBranch(),
            -1,
            name,
            subRepository
        );
    }

    @SneakyThrows
    final void applyUpdate(ConfigEditor editor, BranchStatus status, ScmType scmType, long unpushedRevision, Change head, long revision, String name, GitConfigSource subRepository) {
        // Any non-zero count of unpushed revisions blocks the rewrite of the configuration file.
        if (unpushedRevision != 0) {
            throw new AppException("Cannot update svn submodules configuration file: svn submodule \"" + name + "\" has unpushed local commits");
        }

        if (head == null) {
            throw new AppException("Bad HEAD commit of the svn submodule \"" + name + "\": git branch " + head + " contradict the repository layout");
        }

        // A repository with a root URL gets a fresh RemoteConfig named backup-remote from its meta
        // store; others use the registry's remote for the scm type.
        final RemoteConfig remote = resolveRemote(subRepository, scmType);
        final BranchLayout svnLocation = remote.getRefSpecs();
        editor.setRevision(revision);
        editor.setScmType(scmType);
        editor.setLayout(svnLocation);
        // In the root-URL case the branch comes from the meta store and takes precedence over
        // head.
        editor.setBranch(resolveBranch(subRepository, scmType, head));

        // Recursive runs store the remote built against this repository's context URL,
        // URL_MISMATCH stores the sub-repository's base URL, and SWITCHED or NO_HEAD keep the
        // existing remote.
        if (this.recursive) {
            editor.setSvnRemote(buildFetchConfig(remote));
        } else {
            if (status == BranchStatus.URL_MISMATCH) {
                editor.setSvnRemote(buildDefaultConfig(remote));
            } else {
                Logger.check(status == BranchStatus.SWITCHED || status == BranchStatus.NO_HEAD);
            }
        }
    }

    private RemoteConfig resolveRemote(GitConfigSource subRepository, ScmType scmType) {
        if (subRepository.hasRootUrl()) {
            return new RemoteConfig(subRepository, scmType, subRepository.getMetaStore(), "backup-remote");
        } else {
            return subRepository.getRemoteRegistry().getRemote(scmType);
        }
    }

    private Change resolveBranch(GitConfigSource subRepository, ScmType scmType, Change head) throws ConfigException {
        // A root URL means a detached state whose branch must be recorded as the source node; if
        // it is missing, a ConfigException is thrown.
        if (subRepository.hasRootUrl()) {
            final Change detachedBranch = subRepository.getMetaStore().getSourceNode(scmType);
            if (detachedBranch == null) {
                throw new ConfigException("Incorrect detached state of the repsoritory at \"" + subRepository.getGitDir().getPath() + "\": no detachedBranch is specified in the config");
            }
            return detachedBranch;
        } else {
            return head;
        }
    }

    private SvnRemote buildFetchConfig(RemoteConfig remote) {
        // Combines the sub-repository remote's base URL with the remote URL of this repository's
        // context.
        final RemoteUrl baseUrl = getContext().getRemoteUrl();
        return SvnRemote.forBase(
            remote.getBaseUrl(),
            baseUrl
        );
    }

    private SvnRemote buildDefaultConfig(RemoteConfig remote) {
        return new SvnRemote(remote.getBaseUrl());
    }

    private SvnContext getContext() {
        // Created on first use and reused for the rest of this updater's life.
        if (this.context == null) {
            this.context = new SvnContext(
                this.repository,
                true
            );
        }
        return this.context;
    }

    @SneakyThrows
    private static void checkNotDuplicate(List<SubmoduleStatusEntry> entries, String newName, String newUrl) {
        if (containsSubmodule(entries, newName, newUrl)) {
            throw new AppException("Cannot create an svn submodule : a submodule with such name or path already exists");
        }
    }

    private static boolean containsSubmodule(List<SubmoduleStatusEntry> entries, String name, String path) {
        return findSubmodule(entries, name, path) != null;
    }

    private static SubmoduleStatusEntry findSubmodule(List<SubmoduleStatusEntry> entries, String name, String path) {
        for (SubmoduleStatusEntry statusEntry : entries) {
            if (matchesSubmodule(statusEntry, name, path)) {
                return statusEntry;
            }
        }
        return null;
    }

    private static boolean matchesSubmodule(SubmoduleStatusEntry statusEntry, String name, String path) {
        // Either a name match or a path match is enough; a null criterion never matches, so two
        // nulls match nothing.
        final SubmoduleEntry entry = statusEntry.getEntry();
        return (name != null && name.equals(entry.getName())) ||
            path != null && path.equals(entry.getPath());
    }

}
