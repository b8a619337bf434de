/*
 * Rewrites a chain of commits onto a new base and then moves HEAD, keeping its progress in a
 * RebaseState. run either aborts a resumed step, records a merge from the on-disk index, or starts
 * fresh by noting HEAD, backing up the HEAD reflog and shielding commits from garbage collection
 * with artificial reflog entries. It then picks commits, writes copies with mapped parents, moves
 * HEAD to the state's pending ref and lets the RefListener update other refs. Setting
 * reflogDisabled skips the updater callbacks and all reflog work, and makes each pick reuse the
 * commit's own tree.
 */
package app.rebase;

import app.svn.remote.FileEntry;
import app.svn.remote.CommitBuilders;
import app.svn.remote.Logger;
import app.svn.remote.MergeCommits;
import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.errors.AppException;
import app.errors.ConflictException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

public class RebaseStep extends BaseStep {

	private final RebaseState state;
	private final RefChangeCallback updater;
	/**
	 * These fields get no initializers because init() sets them from inside the super constructor;
	 * an initializer would run afterwards and overwrite those values.
	 */
	private boolean reflogDisabled;
	private boolean preserveWork;
	private boolean resumed;
	private boolean reflogBackup;
	private RefListener handler;

	/**
	 * With resumed true, run does nothing but abort on the empty journal.
	 */
	public RebaseStep(GitConfigSource repository, boolean resumed, RefChangeCallback updater) {
		super(repository);
		this.updater = updater;
		this.state = new TrackingJournal(repository);
		this.resumed = resumed;
		this.handler = RefListener.NONE;
	}

	public RebaseStep(GitConfigSource repository, BlobId origRef, BlobId targetRef, RefChangeCallback updater) {
		this(repository, origRef, targetRef, false, updater);
	}

	/**
	 * Creates a rebase step from {@code origRef} to {@code targetRef}.
	 * If {@code ontoNew} is set, the target is a copy of the {@code origRef} commit whose parent is {@code targetRef}.
	 */
	public RebaseStep(GitConfigSource repository, BlobId origRef, BlobId targetRef, boolean ontoNew, RefChangeCallback updater) {
		super(repository);
		this.updater = updater;
		if (ontoNew) {
			// The original commit is copied with targetRef as its only parent, and that copy
			// becomes the target.
			CommitBuilder builder = CommitBuilders.toCommitBuilder(repository.parseCommit(origRef));
			builder.setParentId(targetRef.getObjectId());
			targetRef = repository.insertCommit(builder);
		}
		// Nothing to rewrite, so an empty journal is used and handler keeps the NONE value set by
		// init.
		if (targetRef.equals(origRef)) {
			state = new TrackingJournal(repository);
			return;
		}
		// Every ref is resolved to its object id and the ids are handed to the journal.
		Collection<GitRef> branches = repository.listRefs();
		Collection<BlobId> refs = new ArrayList<>(branches.size());
		for (GitRef ref : branches) {
			refs.add(repository.resolveBlobOrThrow(ref));
		}

		this.state = new TrackingJournal(repository, origRef, targetRef, refs);
		this.handler = RefListener.NONE;
	}

	public RebaseStep(GitConfigSource repository, RebaseState state, RefChangeCallback updater) {
		super(repository);
		this.updater = updater;
		this.state = state;
		this.handler = RefListener.NONE;
	}

	@Override
	protected void run(FetchReporter progress) {
		// A resumed step never picks commits: it restores the reflog, resets the state and moves
		// HEAD to any pending ref left.
		if (this.resumed) {
			abort();
			return;
		}
		BlobId commit = repository.resolveBlobOrThrow(GitRef.HEAD);
		try {
			// In merge state the current commit is recorded with the tree of the on-disk index,
			// and the fresh HEAD bookkeeping below is skipped.
			if (state.isMerge()) {
				createMergeCommit();
			} else {
				RevisionRef oldObj = repository.resolveRefOrThrow(GitRef.HEAD);
				state.setHead(oldObj);
				if (!reflogDisabled) {
					updater.onObjectUpdate(repository, commit);
				}
				backupReflog();
				prepareRefs();
				// The old HEAD commit is protected too, unless HEAD resolves to something other
				// than a commit id.
				if (oldObj.isCommit()) {
					addGcProtection(oldObj.getCommitId());
				}
			}
			// onStart runs before any pick and onFinish after HEAD has moved, so a listener such
			// as ReferenceUpdater sees the final mappings.
			handler.onStart(state);
			pickCommits();
			updateRef();
			handler.onFinish(state);
			// If anything above throws, neither the reflog restore nor the state reset happens.
			restoreReflog();
			state.reset();
		} finally {
			// Reopening is skipped only for a merge run with preserveWork off, and it also happens
			// when an exception escapes.
			if (preserveWork || !state.isMerge()) {
				repository.reopen();
			}
		}
	}

	@Override
	protected void prepare() {
		// nothing to prepare
	}

	public RebaseState getState() {
		return state;
	}

	public void setReflogDisabled(boolean reflogDisabled) {
		this.reflogDisabled = reflogDisabled;
	}

	public void setPreserveWork(boolean preserveWork) {
		this.preserveWork = preserveWork;
	}

	public void setHandler(RefListener handler) {
		this.handler = handler;
	}

	@Override
	protected void init() {
		setReflogDisabled(false);
		setPreserveWork(true);
		this.resumed = false;
		setHandler(RefListener.NONE);
	}

	private void backupReflog() {
		if (reflogDisabled) {
			return;
		}
		// The flag returned here goes to swapFile later; a resumed run reaches restoreReflog
		// through abort without a backup, so swapFile then gets false.
		reflogBackup = CommitBuilders.restoreFile(repository, GitRef.HEAD, "reflog.HEAD.backup");
	}

	private void restoreReflog() {
		if (reflogDisabled) {
			return;
		}
		CommitBuilders.swapFile(repository, GitRef.HEAD, "reflog.HEAD.backup", reflogBackup);
		repository.reopen();
	}

	private void updateRef() {
		RevisionRef newRef = state.pendingRef();
		// No pending ref means HEAD stays where it is.
		if (newRef == null) {
			return;
		}
		try {
			if (!reflogDisabled) {
				// The updater hears of the new HEAD before the ref is written.
				updater.onRefChange(repository, newRef, true);
			}
			RefUpdater.updateRefFromSpec(repository, GitRef.HEAD, newRef);
			// if everything succeeds, then reopen git repository.
			repository.reopen();
		} catch (IOException e) {
			throw AppException.wrap(e);
		}
	}

	private void abort() {
		// reset runs before updateRef, so HEAD moves only if the reset state still reports a
		// pending ref.
		restoreReflog();
		handler.onProgress(state);
		state.reset();
		updateRef();
	}

	private void createMergeCommit() {
		BlobId newTree;
		try {
			newTree = writeIndexTree();
		} catch (IOException e) {
			throw AppException.wrap(e);
		}
		BlobId headId = state.currentId();

		RevCommit commit = repository.parseCommit(headId);
		ObjectId[] parents = new ObjectId[commit.getParentCount()];
		RevCommit[] commitParents = commit.getParents();
		// Each parent is replaced by its rewritten id when the state maps it; unmapped parents
		// stay as they are.
		for (int i = 0; i < commitParents.length; i++) {
			BlobId mappedId = state.mappedId(BlobId.of(commitParents[i]));
			parents[i] = mappedId != null ? mappedId.getObjectId() : commitParents[i];
		}
		recordCommit(headId, commit, parents, newTree);
		if (!preserveWork) {
			state.save();
		}
	}

	private BlobId writeIndexTree() throws IOException {
		Repository jgit = repository.getRepository();
		DirCache index;
		index = new DirCache(jgit.getIndexFile(), jgit.getFS());
		index.read();
		// Commits are refused while the index still holds conflict stages.
		if (index.hasUnmergedPaths()) {
			throw new AppException("Unable to proceed: you should resolve conflict first");
		}
		ObjectInserter inserter = jgit.newObjectInserter();
		ObjectId tree;
		try {
			tree = index.writeTree(inserter);
		} finally {
			// The inserter is released even when writing the tree fails.
			inserter.release();
		}
		return BlobId.of(tree);
	}

	private void pickCommits() {
		// A commit is applied only once every parent is tracked; each untracked parent is queued
		// with addPending, and the commit is left unpicked on that pass.
		while (state.hasMore()) {
			BlobId commitId = state.currentId();
			addGcProtection(commitId);
			RevCommit commit = repository.parseCommit(commitId);
			RevCommit[] parents = commit.getParents();

			boolean needToProcessParents = false;
			for (RevCommit parent : parents) {
				BlobId parentId = BlobId.of(parent);
				if (state.isTracked(parentId)) {
					continue;
				}
				state.addPending(parentId);
				needToProcessParents = true;
			}

			if (!needToProcessParents) {
				// Commits with parents are rewritten against their mapped parents and root commits
				// against the state's pending target; either way the commit is marked picked, even
				// when nothing was rewritten.
				if (parents.length > 0) {
					applyCommit(commit, parents);
				} else {
					applySingleCommit(commit);
				}
				state.markPicked(commitId);
			}
			// Without preserveWork the state is saved after every pass, whether or not a commit
			// was picked.
			if (!preserveWork) {
				state.save();
			}
		}
	}

	private void applyCommit(RevCommit commit, RevCommit[] parents) {
		parents = filterParents(commit, parents);
		boolean mapped = false;
		ObjectId[] mappedAndUnmapped = new ObjectId[parents.length];
		for (int i = 0; i < parents.length; i++) {
			RevCommit parent = parents[i];
			BlobId parentId = BlobId.of(parent);
			BlobId mappedId = state.mappedId(parentId);
			if (mappedId != null) {
				mapped = true;
				mappedAndUnmapped[i] = mappedId.getObjectId();
			} else {
				mappedAndUnmapped[i] = parent;
			}
		}
		// If no parent was rewritten, no copy is made. Example: parents A and B with only A mapped
		// to A2 give A2 and B, and the commit is rewritten.
		if (!mapped) {
			return;
		}
		applyWithParents(commit, parents, mappedAndUnmapped);
	}

	private void applySingleCommit(RevCommit commit) {
		BlobId commitId = BlobId.of(commit);
		BlobId pendingRef = state.pendingTarget(commitId);
		// A root commit is moved only when the state names a target for it.
		if (pendingRef == null) {
			return;
		}
		Logger.assertEquals(0, commit.getParentCount());
		// A parentless copy with the computed root tree stands in as the original parent, and the
		// pending target becomes the new parent.
		RevCommit rootCommit = createRootCommit(commit);
		applyWithParents(commit, new RevCommit[] { rootCommit }, new ObjectId[] { pendingRef.getObjectId() });
	}

	private void applyWithParents(RevCommit commit, RevCommit[] parents, ObjectId[] mappedAndUnmapped) {
		// Saving the dirty flag before the build leaves a record of the half-done pick if the
		// build throws.
		if (!preserveWork) {
			state.setDirty(true);
			state.save();
		}

		BlobId newId;
		try {
			// With the reflog disabled no merge runs, and the commit's own tree is reused.
			if (reflogDisabled) {
				newId = BlobId.fromId(commit.getTree());
			} else {
				newId = buildCommit(commit, parents, mappedAndUnmapped);
			}
			Logger.trace(newId);
		} catch (ConflictException ce) {
			if (preserveWork) {
				abort();
			}
			throw ce;
		} catch (AppException ex) {
			abort();
			throw ex;
		}
		recordCommit(BlobId.fromId(commit), commit, mappedAndUnmapped, newId);
	}

	private void recordCommit(BlobId commitId, RevCommit commit, ObjectId[] mappedAndUnmapped, BlobId newId) {
		// The old id is mapped to the new one and both are marked picked; dirty is cleared only
		// after the copy is written.
		newId = writeCommit(commit, mappedAndUnmapped, newId);
		state.mapId(commitId, newId);
		state.markPicked(commitId);
		state.markPicked(newId);
		state.setDirty(false);
	}

	private RevCommit[] filterParents(RevCommit commit, RevCommit[] parents) {
		if (parents.length <= 1) {
			// no parents to filter
			return parents;
		}
		// keep the first parent, drop the other parents that are linked to the commit
		ArrayList<RevCommit> filtered = new ArrayList<>(1);
		// Example: parents P0, P1 and P2 with P2 linked to the commit give P0 and P1; the first
		// parent is kept even when it is linked.
		RevCommit mainParent = parents[0];
		filtered.add(mainParent);
		for (int i = 1; i < parents.length; i++) {
			RevCommit parent = parents[i];
			if (state.isLinked(BlobId.of(commit.getId()), BlobId.fromId(parent))) {
				continue;
			}
			filtered.add(parent);
		}
		return filtered.toArray(new RevCommit[0]);
	}

	/**
	 * Called with the original parents as unmapped and the mapped list as localParents; the result
	 * from MergeCommits becomes the tree of the commit that recordCommit writes.
	 */
	private BlobId buildCommit(RevCommit commit, ObjectId[] unmapped, ObjectId[] localParents) {
		List<BlobId> remoteParents = new ArrayList<>();
		for (ObjectId aParent : unmapped) {
			remoteParents.add(BlobId.of(aParent));
		}
		List<BlobId> newParents = new ArrayList<>();
		for (ObjectId objectId : localParents) {
			newParents.add(BlobId.of(objectId));
		}
		return MergeCommits.createMergeCommit(repository, commit, remoteParents, newParents, updater);
	}

	private BlobId writeCommit(RevCommit commit, ObjectId[] mappedAndUnmapped, BlobId newTree) {
		// The copy keeps the commit's other data but gets the new tree and parents, and it is
		// shielded from gc right after insertion.
		CommitBuilder commitBuilder = CommitBuilders.toCommitBuilder(commit);
		commitBuilder.setTreeId(newTree.getObjectId());
		commitBuilder.setParentIds(mappedAndUnmapped);
		BlobId newId = repository.insertCommit(commitBuilder);
		addGcProtection(newId);
		return newId;
	}

	/**
	 * Records an artificial entry for the commit on HEAD so that it is not removed by garbage collection.
	 *
	 * @param commitId the commit to protect from garbage collection
	 */
	public void addGcProtection(BlobId commitId) {
		// Each call appends one entry, with no check for repeats.
		if (reflogDisabled) {
			return;
		}
		repository.appendFileContent(GitRef.HEAD, new FileEntry(BlobId.empty(), commitId, new PersonIdent("prevent", "from@gc"), "Artificial commit to prevent from gc"));
	}

	private void prepareRefs() {
		if (reflogDisabled) {
			return;
		}
		// Each protected id gets an entry, and so does its rewritten id when it has one.
		Collection<BlobId> protectedIds = state.protectedIds();
		for (BlobId c : protectedIds) {
			addGcProtection(c);
			BlobId mapped = state.mappedId(c);
			if (mapped != null) {
				addGcProtection(mapped);
			}
		}
	}

	private RevCommit createRootCommit(RevCommit commit) {
		BlobId emptyTree = CommitBuilders.computeRootTreeId(repository);
		CommitBuilder commitBuilder = CommitBuilders.toCommitBuilder(commit);
		commitBuilder.setTreeId(emptyTree.getObjectId());
		commitBuilder.setParentIds(new ObjectId[0]);
		BlobId newId = repository.insertCommit(commitBuilder);
		// The copy is parsed back because applyWithParents takes RevCommit parents.
		return repository.parseCommit(newId);
	}
}
