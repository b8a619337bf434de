/*
 * Computes the set of SVN property changes between the SVN revisions that git commits map to. Each
 * public method resolves git commits to Checkpoint values (a remote change plus an SVN revision),
 * builds a Reporter for the base, and runs an SVN diff whose events a DiffEditor collects into a
 * ChangeSet. Any step that cannot be resolved makes the method return null rather than an empty
 * set. The remote, the head commit of the configured revision, the commit walker and the settings
 * are each looked up lazily on first use and then reused for the life of the instance.
 */
package app.svn.remote;

import app.errors.AppException;
import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.RemoteUrl;
import app.rebase.SvnOptions;
import app.svn.remote.property.change.ChangeSet;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.vcs.git.util.ObjectUtil;

public class DiffComputer {

    private final GitConfigSource context;
    private final BlobId revision;
    /**
     * Set on the first openRepository call, so the remote is looked up at most once; if that
     * lookup gives null, later calls get null again without retrying.
     */
    private boolean initialized;
    private RemoteAccess repo;
    private RevCommit headCommit;
    private CommitWalker treeWalker;
    private SvnOptions settings;

    public DiffComputer(GitConfigSource context, BlobId revision) {
        this.context = context;
        this.revision = revision;
        initialized = false;
    }

    /**
     * True only when a non-null, non-empty ChangeSet comes back; null from any failed resolution
     * counts as no changes.
     */
    public boolean hasChanges(BlobId parent) {
        ChangeSet changes = diffWithParent(parent);
        return changes != null && !changes.isEmpty();
    }

    /**
     * Passes the same id as base and target, so the diff runs from the first parent of that commit
     * to the commit itself.
     */
    public ChangeSet diffRevision(BlobId revision) {
        return diffRevisions(revision, revision);
    }

    public ChangeSet diffRevisions(BlobId base, BlobId target) {
        RemoteAccess remote = getRepository();
        if (remote == null) {
            return null;
        }
        RevCommit targetCommit = findCommit(target);
        if (targetCommit == null) {
            return null;
        }
        Checkpoint toRev = resolveState(targetCommit);
        if (toRev == null) {
            return null;
        }
        // The base side is the first parent of base, not base itself; for a root commit it is
        // null, and the diff is then run from the target's change and revision alone.
        RevCommit baseParent = getParentCommit(base);
        Checkpoint fromRev =
                resolveState(baseParent == null ? null : findCommit(BlobId.of(baseParent.toObjectId())));
        return diffRange(remote, fromRev, toRev);
    }

    /**
     * The base comes from findPreviousCommit, so for a merge commit it is the first parent, in
     * list order, that the instance's head commit can reach.
     */
    public ChangeSet diffWithParent(BlobId parent) {
        RemoteAccess remote = getRepository();
        if (remote == null) {
            return null;
        }
        RevCommit commit = findCommit(parent);
        if (commit == null) {
            return null;
        }
        Checkpoint toRev = resolveState(commit);
        if (toRev == null) {
            return null;
        }
        Checkpoint fromRev = resolveState(findPreviousCommit(commit));
        return diffRange(remote, fromRev, toRev);
    }

    private RemoteAccess openRepository() {
        if (initialized) {
            return repo;
        }
        // Marked before the lookup, so a null config is not looked up again on the next call.
        initialized = true;
        RemoteConfig config = resolveRef();
        if (config == null) {
            return null;
        }
        return getContext().createRemote(config);
    }

    private ChangeSet diffRange(RemoteAccess remote, Checkpoint from, Checkpoint to) {
        // Checkpoints that compare equal mean both commits map to the same change and revision;
        // that gives null, not an empty ChangeSet.
        if (ObjectUtil.equal(from, to)) {
            return null;
        }
        Reporter reporter = buildReporter(from, to);
        if (reporter == null) {
            return null;
        }
        return runDiff(remote, from, to, reporter);
    }

    private ChangeSet runDiff(RemoteAccess remote, Checkpoint from, Checkpoint to, ISVNReporterBaton reporter) {
        DiffEditor diffCollector = new DiffEditor(this);
        runDiff(remote, from, to, reporter, diffCollector);
        return diffCollector.getChanges();
    }

    private void runDiff(RemoteAccess remote, Checkpoint from, Checkpoint to,
            ISVNReporterBaton reporter, DiffEditor editor) {
        // Without a base checkpoint both ends take the target's change and revision, so the remote
        // is opened for the target's change.
        Change fromRef = from == null ? to.getChange() : from.getChange();
        long fromRevision = from == null ? to.getRevision() : from.getRevision();
        Change toRef = to.getChange();
        long toRevision = to.getRevision();
        SVNRepository repository = repositoryFor(remote, fromRef);
        performDiff(repository, remote.getRemoteRoot(), fromRevision, toRef, toRevision, reporter, editor);
    }

    private SVNRepository repositoryFor(RemoteAccess remote, Change change) {
        return remote.openRepositoryForRef(change, true);
    }

    private void performDiff(SVNRepository repository, RemoteUrl remoteRoot, long fromRevision, Change toRef,
            long toRevision, ISVNReporterBaton reporter, DiffEditor editor) {
        try {
            // Arguments follow SVNRepository.diff: toRevision is the target revision and
            // fromRevision the revision the reporter describes; the empty target string means the
            // resolved URL itself, ancestry is ignored and file contents are not requested, so the
            // editor receives tree and property events.
            repository.diff(
                    remoteRoot.resolve(toRef.getPath(), false).getSvnUrl(),
                    toRevision,
                    fromRevision,
                    "",
                    true,
                    SVNDepth.INFINITY,
                    false,
                    reporter,
                    editor);
        } catch (SVNException e) {
            // SVNException is checked; it leaves this method as the exception built by
            // AppException.wrap.
            throw AppException.wrap(e);
        }
    }

    private RemoteAccess getRepository() {
        if (repo == null) {
            repo = openRepository();
        }
        return repo;
    }

    private RevCommit findCommit(BlobId revision) {
        CommitView view = getContext().commitView(revision);
        view.load();
        return view.getCommit();
    }

    /**
     * A null commit, or one with no mapping to an SVN revision, yields null.
     */
    private Checkpoint resolveState(RevCommit commit) {
        if (commit == null) {
            return null;
        }
        CommitMapping mapping = getContext().getUrlProvider().lookupMapping(BlobId.of(commit));
        if (mapping == null) {
            return null;
        }
        return resolveState(mapping);
    }
    
    private Checkpoint resolveState(CommitMapping mapping) {
        RemoteLocation location = getContext().findRemoteBy(mapping);
        if (location == null) {
            return null;
        }
        Change change = location.getChange();
        // The revision comes from the mapping, while the change comes from the remote location
        // found for that mapping.
        long revision = mapping.getRevision();
        return new Checkpoint(change, revision);
    }

    /**
     * A null base builds a reporter set at the target revision with the extra depth arguments;
     * otherwise the reporter describes only the base revision.
     */
    private Reporter buildReporter(Checkpoint from, Checkpoint to) {
        if (from == null) {
            return buildReporter(to);
        }
        return buildFullReporter(from);
    }

    private Reporter buildReporter(Checkpoint to) {
        Reporter reporter = new Reporter();
        reportRevision(reporter, to.getRevision());
        return reporter;
    }

    private Reporter buildFullReporter(Checkpoint from) {
        Reporter reporter = new Reporter();
        reportFull(reporter, from.getRevision());
        return reporter;
    }

    private void reportRevision(Reporter reporter, long revision) {
        reporter.setPath("", revision, true, SVNDepth.INFINITY);
    }

    private void reportFull(Reporter reporter, long revision) {
        reporter.setPath("", revision);
    }

    /**
     * Walks the commit's parents and picks the first one, by list order, that is reachable from
     * the instance's head commit; for parents [P0, P1] where only P1 is reachable, index 1 gives
     * P1. When none is reachable the commit returned by the walk is used instead.
     */
    private RevCommit findPreviousCommit(RevCommit forCommit) {
        CommitDiff diff = getTreeWalker().walk(forCommit);
        List<RevCommit> parents = diff.getParents();
        int index = indexOfCommit(parents, getCommit());
        if (index == -1) {
            return diff.getCommit();
        }
        return parents.get(index);
    }

    private int indexOfCommit(List<RevCommit> parents, RevCommit commit) {
        // A fresh RevWalk on the context repository is disposed in finally, whether the search
        // returns or throws.
        RevWalk w = new RevWalk(getContext().getRepository());
        try {
            return indexOfCommit(w, parents, commit);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            w.dispose();
        }
    }

    // Lowest index in the list among the commits reachable from the given commit, or -1 if none is reachable
    private int indexOfCommit(RevWalk w, List<RevCommit> parents, RevCommit commit)
            throws IOException {
        int index = Integer.MAX_VALUE;
        w.reset();

        // Parsed in this walk, so flags that an earlier walk left on the cached commit do not stop it.
        w.markStart(w.parseCommit(commit));
        // RevFilter.ALL lets every reachable commit through; parents.indexOf matches by object id,
        // so RevCommit objects from other walks still compare equal.
        w.setRevFilter(RevFilter.ALL);
        for (RevCommit next : w) {
            int parentIndex = parents.indexOf(next);
            if (parentIndex != -1) {
                if (parentIndex < index) {
                    index = parentIndex;
                    // Index 0 is the lowest possible, so the walk stops early.
                    if (index == 0) {
                        break;
                    }
                }
            }
        }

        // MAX_VALUE works as the not-found marker because any real list index is smaller.
        if (index == Integer.MAX_VALUE) {
            return -1;
        }
        return index;
    }

    private RemoteConfig resolveRef() {
        BlobId revision = getRevision();
        CommitView view = getContext().commitView(revision);
        view.load();
        return view.getRemoteConfig();
    }

    private CommitWalker getTreeWalker() {
        if (treeWalker == null) {
            treeWalker = new CommitWalker(getContext(), getCommit());
        }
        return treeWalker;
    }

    /**
     * Package-private so DiffEditor can read it for each property; loaded from the meta store on
     * first use.
     */
    final SvnOptions getSettings() {
        if (settings == null) {
            settings = getContext().getMetaStore().getSettings();
        }
        return settings;
    }

    private RevCommit getCommit() {
        if (headCommit == null) {
            headCommit = getContext().parseCommit(getRevision());
        }
        return headCommit;
    }

    /**
     * Only the first parent is used; a commit with no parents gives null.
     */
    private RevCommit getParentCommit(BlobId revision) {
        RevCommit commit = getContext().parseCommit(revision);
        if (commit.getParentCount() == 0) {
            return null;
        }
        return getContext().parseCommit(BlobId.of(commit.getParent(0)));
    }

    private BlobId getRevision() {
        return revision;
    }

    private GitConfigSource getContext() {
        return context;
    }
}
