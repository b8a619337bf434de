/*
 * Carries out git operations for the rebase code by building commands from a CommandSource and
 * executing them on a working tree or git directory. Queries about config flags, the file system
 * and file checks go to the fallback RepoCheck when one is set, and otherwise to RepoCheck.DEFAULT
 * or to a git config read. Multi-step operations such as updateTo, stash and mergeRevisions run
 * their commands in a fixed order and turn GitException into ConflictException or StateException.
 */
package app.svn.remote;

import app.errors.ConflictException;
import app.errors.GitException;
import app.errors.StateException;
import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.GitRef;
import app.rebase.GitSupport;
import app.rebase.RefUpdater;
import app.rebase.RepoCheck;
import app.svn.remote.command.CleanCommand;
import app.svn.remote.command.CommandSource;
import app.svn.remote.command.ConfigRead;
import app.svn.remote.command.GitCommands;
import app.svn.remote.command.MergeCommand;
import app.svn.remote.command.StashApplyCommand;
import app.svn.remote.command.UpdateCommand;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.util.FS;

/**
 * Runs git operations through a {@link CommandSource}, deferring to an optional fallback where one is set.
 */
public class GitClient implements GitSupport {

    /**
     * Null until setFallback is called; while null, the built-in checks and command output decide.
     */
    private RepoCheck fallback;
    private CommandSource commands;

    public GitClient(String path) {
        this(new GitCommands(path));
    }

    public GitClient(CommandSource cmds) {
        commands = cmds;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isConfigFlagSet(GitConfigSource context, String section, String key) {
        // With a fallback set, its isAllowed answer is used and no git command runs.
        if (getFallback() != null) {
            return getFallback().isAllowed(context, section, key);
        }
        if (!context.gitDirExists()) {
            return false;
        }
        File dir = context.getGitDir().getGitDirectory();
        ConfigRead cmd = getCommands().config(dir).section(section).key(key);
        cmd.execute();
        // Only output equal to true, ignoring case, counts; any other value, including empty
        // output, gives false.
        return "true".equalsIgnoreCase(cmd.output());
    }

    @Override
    public FS getFileSystem() {
        RepoCheck fb = getFallback();
        return fb != null ? fb.getFileSystem() : RepoCheck.DEFAULT.getFileSystem();
    }

    @Override
    public boolean isIgnored(File file) {
        // Answered by canRead of the fallback, or of RepoCheck.DEFAULT when there is none.
        RepoCheck fb = getFallback();
        RepoCheck check = fb != null ? fb : RepoCheck.DEFAULT;
        return check.canRead(file);
    }

    @Override
    public boolean isSupportedFile(File file) {
        RepoCheck fb = getFallback();
        RepoCheck check = fb != null ? fb : RepoCheck.DEFAULT;
        return check.canWrite(file);
    }

    @Override
    public void init(File directory) {
        getCommands().update(directory).setBare(true).execute();
    }

    public void updateTo(File location, RevisionRef branch, BlobId head, BlobId commit)
            throws ConflictException {

        GitConfigSource repo = GitConfigSource.open(location, ConfigKeys.DEFAULT, this);
        BlobId currentHead = repo.resolveBlobIdOfRef(GitRef.DEFAULT);
        RevisionRef currentBranch = repo.resolveRef(GitRef.DEFAULT);
        // When HEAD is still at the expected head, the commit is checked out with force and, if
        // HEAD was on a branch, that branch is moved to commit and HEAD is pointed back at it.
        if (currentHead.equals(head)) {
            checkout(location, new RevisionRef(commit), true);
            if (currentBranch.isRef()) {
                RefUpdater.updateRef(repo, currentBranch.getRef(), commit, true);
                RefUpdater.updateRefFromSpec(repo, GitRef.DEFAULT, currentBranch);
            }
        } else {
            try {
                // The branch is passed on unless it is a ref holding the GitRef.DEFAULT instance
                // itself, compared by reference; then no start is set. A null branch stays null.
                RevisionRef currBranch = branch == null || !branch.isRef()
                        || branch.getRef() != GitRef.DEFAULT ? branch : null;
                UpdateCommand cmd = getCommands().update(location).setCreate(false)
                        .setNewRef(new RevisionRef(commit))
                        .setStart(currBranch);
                // A null head sets origin to true instead of a specific revision.
                if (head == null) {
                    cmd.setOrigin(true);
                } else {
                    cmd.setOrigin(new RevisionRef(head));
                }
                cmd.execute();
            } catch (GitException e) {
                throw new ConflictException(e);
            }
        }
    }

    public void checkout(File location, RevisionRef rev, boolean detached) {
        requireRepository(location);
        getCommands().checkout(location, rev).setForce(detached).execute();
    }

    public void stash(File location, BlobId commit) {
        // Resets the index, then runs the forced clean with directories, then applies the stash;
        // failures of the last two surface as StateException, a reset failure as whatever execute
        // throws.
        prepareIndex(location);
        ensureClean(location);
        applyStash(location, commit);
    }

    public void tag(File location, String message) {
        getCommands().tag(location, message).execute();
    }

    public void mergeRevisions(File location, List<BlobId> revisions)
            throws ConflictException {
        requireRepository(location);
        try {
            // An empty list throws IndexOutOfBoundsException here before any command runs; the
            // first revision is checked out and then also included in the merge along with the
            // rest.
            getCommands().checkout(location, new RevisionRef(revisions.get(0)))
                    .execute();
        } catch (GitException e) {
            throw new ConflictException("An error occurred while merge: " + e.getMessage());
        }
        MergeCommand merge = getCommands().merge(location);
        merge.setNoCommit(true);
        for (BlobId id : revisions) {
            merge.include(new RevisionRef(id));
        }
        try {
            merge.execute();
            // After a no-commit merge of all revisions, everything is committed with the fixed
            // message Message.
            getCommands().commit(location).setMessage("Message").setAll(true).execute();
        } catch (GitException e) {
            // Only the GitException message is carried into the ConflictException.
            throw new ConflictException("An error occurred while merge: " + e.getMessage());
        }
    }

    public void rebase(File location, RevisionRef upstream, boolean detached) {
        requireRepository(location);
        getCommands().rebase(location, upstream).setForce(true).execute();
    }

    /**
     * Gives up a rebase left in progress in the working tree: HEAD, the index and the files go back to where it began.
     */
    @Override
    public void onRepositoryOpen(GitConfigSource repository) {
        File gitDir = repository.getGitDir().getGitDirectory();
        // rebase-merge and rebase-apply are the directories git keeps inside the git dir while a
        // rebase is stopped; the abort runs on the working tree root.
        if (new File(gitDir, "rebase-merge").isDirectory() || new File(gitDir, "rebase-apply").isDirectory()) {
            getCommands().abortRebase(repository.getGitDir().getRootDirectory()).execute();
        }
    }

    public void cloneRepository(File source, File location, Collection<String> refspecs) {
        // Always a bare clone; the source is passed as an absolute path.
        getCommands().cloneFrom(location).setSource(source.getAbsolutePath())
                .setRemotes(refspecs)
                .setBare(true).execute();
    }

    public void reset(File location, boolean hard, boolean merge) {
        getCommands().reset(location).setHard(hard).setMerge(merge).execute();
    }

    public void setFallback(RepoCheck check) {
        fallback = check;
    }

    public RepoCheck getFallback() {
        return fallback;
    }

    public void add(File file) {
        getCommands().add(file).execute();
    }

    private void prepareIndex(File location) {
        getCommands().resetIndex(location).setMixed(true).setUnstaged(false).execute();
    }

    private void ensureClean(File location) {
        CleanCommand cmd = getCommands().clean(location).setDirectories(true).setForce(true);
        try {
            cmd.execute();
        } catch (GitException e) {
            throw new StateException("The working tree has unstaged changes", e);
        }
    }

    private void applyStash(File location, BlobId commit) {
        StashApplyCommand cmd = getCommands().stashApply(location, new RevisionRef(commit))
                .setIndex(true).setForce(true).setRestore(true);
        try {
            cmd.execute();
        } catch (GitException e) {
            throw new StateException("The repository index has unstashed changes", e);
        }
    }

    private void requireRepository(File location) {
        // Passes only when location has a .git subdirectory, so a bare repository or a .git file
        // does not satisfy it.
        Logger.require(new File(location, ".git").isDirectory());
    }

    private CommandSource getCommands() {
        return commands;
    }
}
