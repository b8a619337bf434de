/*
 * Turns one edited branch and revision into a git commit, then updates the branch ref, an optional
 * tag ref and the branch's revision index. enterDir or openDirEntry records the branch and clears
 * the last result. finishEdit flushes the reporter and builds the commit from the reporter's tree.
 * Parents come from the path store, or from the known commits when their revision matches, and are
 * combined by branchSpec. Every ref change goes through consumeEntry or consumeRoot, which pass it
 * to the listener when one is set and otherwise write the ref themselves. setRevisionInfo must be
 * called before a branch is entered, because the logging in enterDir and openDirEntry reads
 * revisionInfo.
 */
package app.svn.merge;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.RefUpdater;
import app.rebase.GitRef;
import app.rebase.RemoteUrl;
import app.rebase.UpdateListener;
import app.svn.remote.BranchState;
import app.svn.remote.CommitMapping;
import app.svn.remote.CommitMode;
import app.svn.remote.Logger;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RevisionIndex;
import app.svn.remote.GitConfigSource;
import app.svn.remote.PendingRevision;
import app.svn.tree.HeadFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

/*
 * 'fetchedCommit' is a git commit object with the set of all changes per a branch and revision.
 */
public class CommitFetchEditor extends BaseFetchEditor implements EditorConsumer, RepositoryProvider {

  private final GitConfigSource session;
  private final RemoteAccess editContext;
  private final Reporter reporter;
  private final PathStore pathStore;
  private final boolean createTag;
  private ListMerger branchSpec;
  private PendingRevision revisionInfo;
  private Change currentBranch;
  private UpdateListener updateListener;
  private BlobId fetchedCommit;
  /**
   * Starts at -1 and is compared with the revision being committed; knownCommits is used only when
   * the two are equal.
   */
  private long fetchedRevision;
  private Collection knownCommits;
  private EditorConsumer listener;
  private CommitMode commitMode;
  private MergeStrategy strategy;

  public CommitFetchEditor(Reporter reporter, GitConfigSource session, RemoteAccess editContext, ListMerger branchSpec, PathStore pathStore, boolean createTag) {
    this.session = session;
    this.editContext = editContext;
    this.reporter = reporter;
    this.branchSpec = branchSpec;
    this.pathStore = pathStore;
    this.createTag = createTag;
    this.updateListener = UpdateListener.NO_OP;
    this.fetchedRevision = -1;
    this.commitMode = CommitMode.DEFAULT;
    this.strategy = MergeStrategy.DEFAULT;
  }

  /**
   * With listAllCommits the FULL merger is paired with MergeInfoEditor as the path store;
   * otherwise the PARTIAL merger is paired with MergeInfoDirEditor, both built with the same
   * prefix.
   */
  public CommitFetchEditor(Reporter reporter, GitConfigSource session, RemoteAccess editContext, boolean listAllCommits, String pathPrefix, boolean createTag) {
    this(reporter, session, editContext, listAllCommits ? ListMerger.FULL : ListMerger.PARTIAL, listAllCommits ? new MergeInfoEditor(reporter, session, editContext, pathPrefix) : new MergeInfoDirEditor(reporter, session, editContext, pathPrefix), createTag);
  }

  public BlobId getFetchedCommit() {
    return fetchedCommit;
  }

  public void setBranchSpec(ListMerger branchSpec) {
    this.branchSpec = branchSpec;
  }

  public ListMerger getBranchSpec() {
    return branchSpec;
  }

  public void setCommitEnabled(boolean commitEnabled) {
    reporter.setEnabled(commitEnabled);
  }

  public void setKnownCommits(Collection knownCommits) {
    this.knownCommits = knownCommits;
  }

  public void setFetchedRevision(long fetchedRevision) {
    this.fetchedRevision = fetchedRevision;
  }

  public void setRevisionInfo(PendingRevision revisionInfo) {
    // The path store gets the same revision, so its parent lookups and this editor's commit data
    // refer to one revision.
    pathStore.setRevisionInfo(revisionInfo);
    this.revisionInfo = revisionInfo;
  }

  public void setCommitMode(CommitMode commitMode) {
    this.commitMode = commitMode;
  }

  public void setStrategy(MergeStrategy strategy) {
    this.strategy = strategy;
  }

  @Override
  public void targetRevision(long revision) {
  }

  /**
   * A listener set through setListener takes every ref change; without one, the branch ref is
   * deleted and its mapping dropped from the session.
   */
  public void consumeRoot(GitConfigSource session, GitRef ref) {
    if (listener != null) {
      listener.consumeRoot(session, ref);
    } else {
      RefUpdater.deleteRef(session, ref);
      session.unmapRef(ref);
    }
  }

  public void consumeEntry(GitConfigSource session, GitRef ref, BlobId commit, boolean updateRef) {
    if (listener != null) {
      listener.consumeEntry(session, ref, commit, updateRef);
    } else {
      RefUpdater.updateRef(session, ref, commit, updateRef);
      session.reopen();
    }
  }

  @Override
  public void enterDir(Change dir, String path, long rev) {
    pathStore.enterDir(dir, path, rev);

    currentBranch = dir;
    Logger.getInstance().info("fetching: branch = " + currentBranch.getBranch() + ", revision = " + revisionInfo.getRevision());
    fetchedCommit = null;
  }

  @Override
  public void closeDirEntry(Change dir) {
    // When the layout is not compatible, the branch keeps a separate ref for the commit of the
    // previous revision. For example, closing revision 120 looks up the commit indexed at 119,
    // names the ref through commitMode, and points that ref at it.
    if (!session.isLayoutCompatible()) {
      long revision = revisionInfo.getRevision();
      RevisionIndex revIndex = editContext.getRevisionIndex(dir.getBranch());
      final BlobId previousCommit = revIndex.getCommit(revision - 1);
      if (previousCommit != null) {
        long r = revIndex.revisionOrBefore(revision - 1, 1);
        GitRef ref = commitMode.resolveRef(editContext.getRemote().getRefSpecs(), dir, r);
        consumeEntry(session, ref, previousCommit, true);
      }
    }
    // The branch ref itself is always handed to consumeRoot last, after any separate ref has been
    // written.
    consumeRoot(session, dir.getBranch());
  }

  @Override
  public SVNCommitInfo closeEdit() {
    return null;
  }

  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    pathStore.changeDirProperty(name, value);
  }

  @Override
  public void openDirEntry(Change dir, long rev) {
    pathStore.openDirEntry(dir, rev);
    currentBranch = dir;
    Logger.getInstance().info("fetching: branch = " + currentBranch.getBranch() + ", revision = " + revisionInfo.getRevision());
    fetchedCommit = null;
  }

  @Override
  public void finishEdit() {
    pathStore.finishEdit();
    reporter.flush();
    createFetchedCommit(reporter.getTree());
  }

  public void setListener(EditorConsumer listener) {
    this.listener = listener;
  }

  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  /**
   * With no tree, the head tree is reused. Snapshot remotes get no parents.
   */
  private void createFetchedCommit(BlobId tree) {
    // An edit that produced no tree reuses the tree found at the session's head.
    if (tree == null) {
      tree = new HeadFinder().find(session);
    }
    // Snapshot remotes get an empty parent list; other remotes get parents collected for the
    // current revision.
    List<BlobId> parents = session.isSnapshot(editContext.getRemoteName()) ? Collections.<BlobId>emptyList() : collectParentCommits(revisionInfo.getRevision());
    boolean isTag = isTag(editContext, currentBranch);
    boolean fetchSkippable = isFetchSkippable(currentBranch, revisionInfo, parents, tree);

    // A skippable fetch still writes a commit if the strategy asks for one; a fetch that is not
    // skippable always writes one.
    boolean writeCommit = !fetchSkippable || strategy.shouldCommit(session, editContext, currentBranch, revisionInfo, parents, isTag);
    if (writeCommit) {
      CommitBuilder builder = new CommitBuilder();
      builder.setTreeId(BlobId.treeIdOf(tree));
      builder.setAuthor(revisionInfo.getIdent());
      builder.setCommitter(revisionInfo.getIdent());

      ObjectId[] pids = new ObjectId[parents.size()];
      for (int i = 0; i < pids.length; ++i) {
        pids[i] = parents.get(i).toObjectId();
      }
      builder.setParentIds(pids);
      String branchName = currentBranch.getName();
      // The branch name is resolved against the revision URL, and that URL, the revision and the
      // repository uuid are stored with the new commit as its mapping.
      RemoteUrl gitName = revisionInfo.getUrl().resolve(branchName, true);
      CommitMapping mapping = new CommitMapping(gitName, revisionInfo.getRevision(), editContext.getUuid());
      fetchedCommit = session.getUrlProvider().insertCommit(builder, revisionInfo.getMessage(), mapping);
    } else {
      // No commit is written here, so the branch reuses its only parent; isFetchSkippable returns
      // true only when there is exactly one parent.
      fetchedCommit = parents.get(0);
    }
    Logger.getInstance().debug("fetched: hash = " + fetchedCommit + ", branch = " + currentBranch.getBranch() + ", revision = " + revisionInfo.getRevision());
    RevisionIndex revisionIndex = editContext.getRevisionIndex(currentBranch.getBranch());
    // This runs before the new commit is added to the index, so it sees only earlier revisions.
    reportMissingRevisions(currentBranch, revisionIndex, revisionInfo.getRevision(), parents);
    consumeEntry(session, currentBranch.getBranch(), fetchedCommit, true);
    // A tag object is made only when tag creation is enabled and the branch name is bound in the
    // remote's tag refspecs.
    if (createTag && isTag) {
      BlobId tag = createTagCommit(fetchedCommit, writeCommit, fetchSkippable, parents);
      GitRef ref = getTagRef(editContext, currentBranch);
      consumeEntry(session, ref, tag, true);
    }
    updateListener.handle(fetchedCommit, currentBranch, revisionInfo.getRevision());
    if (session.isSnapshot(editContext.getRemoteName())) {
      // For snapshot remotes the index keeps only the newest commit.
      revisionIndex.clear();
    }
    // Records the commit, whether new or reused, under its revision, so later revisions can find
    // it as their predecessor.
    revisionIndex.addCommit(fetchedCommit, revisionInfo.getRevision());
    // Clearing the branch means every commit needs a new enterDir or openDirEntry first.
    currentBranch = null;
  }

  private BlobId createTagCommit(BlobId fetched, boolean writeCommit, boolean fetchSkippable, List<BlobId> parents) {
    BlobId commit = selectTagTarget(fetched, writeCommit, fetchSkippable, parents);
    TagBuilder builder = new TagBuilder();
    builder.setMessage(revisionInfo.getMessage());
    builder.setObjectId(commit.toObjectId(), Constants.OBJ_COMMIT);
    PersonIdent ident = revisionInfo.getIdent();
    builder.setTagger(ident);
    builder.setTag(currentBranch.getBranch().getName());
    return session.insertTag(builder);
  }

  /**
   * There are three cases. A normal fetch tags the new commit. A skipped fetch with no commit tags
   * fetched, which is already the parent. A skipped fetch that the strategy still committed tags
   * the single parent instead of the new commit.
   */
  private BlobId selectTagTarget(BlobId fetched, boolean writeCommit, boolean fetchSkippable, List<BlobId> parents) {
    if (!fetchSkippable) {
      return fetched;
    }
    if (!writeCommit) {
      return fetched;
    }
    Logger.checkEquals(1, parents.size());
    return parents.get(0);
  }

  /**
   * Returns true only when all of these hold: the branch is tracked, it was added or deleted in
   * this revision, it has exactly one parent, and its tree equals that parent's tree. For example,
   * a branch copied without changes qualifies.
   */
  private boolean isFetchSkippable(Change currentBranch, PendingRevision revisionInfo, List<BlobId> parents, BlobId tree) {
    BranchState branchState = revisionInfo.getStates().find(currentBranch.getName());
    if (branchState == null || !branchState.isTracked()) {
      return false;
    }
    if (!(branchState.isAdded() || branchState.isDeleted())) {
      return false;
    }
    if (parents.size() != 1) {
      return false;
    }
    BlobId branchCommit = parents.get(0);
    BlobId branchTree = session.getTreeOfCommit(branchCommit);
    // the tree must equal the tree of the single parent
    if (!tree.equals(branchTree)) {
      return false;
    }
    return true;
  }

  // Points a ref at the commit of the previous revision when it is not among the parents.
  private void reportMissingRevisions(Change currentBranch, RevisionIndex revisionIndex, long revision, List parents) {
    // A result of -1 means the index has nothing to report, so no ref is written.
    long revision2 = revisionIndex.revisionOrBefore(revision - 1, 0);
    if (revision2 == -1) {
      return;
    }
    BlobId commit2 = revisionIndex.getCommit(revision2);
    if (commit2 == null) {
      return;
    }
    // The ref is written only when commit2 is not among the parents.
    boolean parentFound = false;
    // All parents are compared; one match is enough to skip the extra ref.
    for (Iterator bit = parents.iterator(); bit.hasNext(); ) {
      BlobId blob = (BlobId) bit.next();
      if (blob.equals(commit2)) {
        parentFound = true;
      }
    }
    if (!parentFound) {
      GitRef ref2 = commitMode.resolveRef(editContext.getRemote().getRefSpecs(), currentBranch, revision2);
      consumeEntry(session, ref2, commit2, false);
    }
  }

  private List collectParentCommits(long revision) {
    BlobId start = pathStore.startBlob();
    BlobId end = pathStore.endBlob();
    List commits;
    // Known commits apply only to the revision set through setFetchedRevision; any other revision
    // reads the path store's commits.
    if (knownCommits == null || fetchedRevision != revision) {
      commits = pathStore.pathCommits();
    } else {
      // The known commits are copied, so merge receives a new list and not the caller's
      // collection.
      commits = new ArrayList();
      commits.addAll(knownCommits);
    }
    // The branch spec combines the start and end blobs from the path store with the candidate
    // commits to form the parent list.
    return branchSpec.merge(start, end, commits);
  }

  private static boolean isTag(RemoteAccess editContext, Change dir) {
    Change changes = editContext.getRemote().getRefSpecs().getTags();
    // A remote with no tags binding has no tag branches.
    return changes != null && changes.containsBranch(dir.getName());
  }

  /**
   * Only called when isTag is true, so the tags binding is present.
   */
  private static GitRef getTagRef(RemoteAccess editContext, Change dir) {
    Change changes = Logger.requireNonNull(editContext.getRemote().getRefSpecs().getTags());
    String targetName = Logger.requireNonNull(changes.getBranchRef(dir.getName()));
    return GitRef.of(targetName);
  }
}
