/*
 * Pushes the local commits above a Git ref to an SVN remote one commit at a time, then brings
 * local refs in line with what was committed. pushCommits drives it: collectCommits gathers the
 * commits and resolves the remote and branch, and pushAll may first make a separate
 * branch-creation commit. pushAll then repeats pushNext, which reaches a CommitOperation through
 * pushCommit and pushChanges. Progress moves through HistorySegment values, each step building a
 * new one, while remote, remoteBranch, sourceBranch and branchCreated are fields that the push
 * itself changes. With rebaseUsed, each committed revision is synced back through finishPush and
 * local commits are rebased or HEAD is moved through dispatchUpdate; without it,
 * commit-to-revision mappings are recorded directly.
 */
package app.rebase;

import app.svn.remote.CommitListener;
import app.svn.remote.CommitMapping;
import app.svn.remote.CommitView;
import app.svn.remote.CommitBuilders;
import app.svn.remote.ListenerBuilder;
import app.svn.remote.Logger;
import app.svn.remote.RemoteAccess;
import app.svn.remote.RemoteConfig;
import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.svn.remote.message.MessageFormatter;
import app.svn.remote.merge.PendingCommits;
import app.svn.remote.iter.CommitIterator;
import app.svn.remote.depth.DepthLevel;
import app.errors.AbortException;
import app.errors.AppException;
import app.errors.ConflictException;
import app.errors.PushException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class DcommitCommand extends BaseStep {

	/**
	 * Receives every ref and object change this command makes; prepare requires it to be non-null.
	 */
	private final RefChangeCallback callback;
	private GitRef targetRef;
	private RemoteAccess remote;
	/**
	 * Branch that commits go to. It is null for local-only history until the first pushChanges
	 * replaces it with sourceBranch.
	 */
	private Change remoteBranch;
	private boolean forceFlag;
	private boolean headChecked;
	private ChangeSink listener;
	/**
	 * Branch to create by copy. pushChanges moves it into remoteBranch and clears it after its
	 * first commit, so it applies to at most one commit.
	 */
	private Change sourceBranch;
	private boolean keepRemote;
	private String commitMessage;
	private boolean branchCreated;
	private boolean branchExists;
	private boolean mergeEnabled;
	private boolean rebaseMode;
	private boolean updateEnabled;
	private ScmType remoteId;
	private boolean historyChecked;
	/**
	 * Handed unchanged to the ReferenceUpdater that rebaseCommits uses.
	 */
	private Collection fetchedRefs;
	private int maxCommits;
	private DepthLevel depth;
	private boolean notifyFlag;
	private boolean rebaseUsed;
	private boolean skipEmpty;
	/**
	 * When non-null, gathers commits that others made and that were fetched during the push;
	 * checkMergeCommit refuses merge commits that reach any of them.
	 */
	private PendingCommits pendingCommits;
	private boolean forceUpdate;

	public DcommitCommand(GitConfigSource repository, RefChangeCallback callback) {
		super(repository);
		this.callback = callback;
	}

	/**
	 * Pushes first, then tells the listener, if one is set, the remote name, the target ref, the
	 * id of the resulting start commit, the branch pushed to and the final revision carried in the
	 * segment's timestamp slot.
	 */
	public void run(FetchReporter reporter) {
		HistorySegment descriptor = this.pushCommits(reporter);
		if (listener != null) {
			BlobId stubId = BlobId.of(descriptor.start.getId());
			listener.onChange(remote.getRemoteName(), targetRef, stubId, 0L, true, remoteBranch, descriptor.timestamp,
					false, false);
		}
	}

	/**
	 * mergeEnabled is accepted only together with rebaseMode, and the maxCommits check is skipped
	 * in rebaseMode.
	 */
	protected void prepare() {
		Logger.checkNotNull(this.targetRef);
		if (this.branchCreated) {
			Logger.checkNotNull(this.sourceBranch);
		}

		Logger.checkNotNull(this.callback);
		if (!this.rebaseMode) {
			Logger.checkAtLeast(0, this.maxCommits);
		}

		if (this.mergeEnabled) {
			Logger.checkArgument(this.rebaseMode);
		}

	}

	/**
	 * targetRef, rebaseMode and fetchedRefs are left untouched here, so targetRef must be set
	 * separately for prepare to pass.
	 */
	protected void init() {
		this.setForceFlag(true);
		this.setHeadChecked(false);
		this.setSourceBranch(null);
		this.setKeepRemote(false);
		this.setListener(null);
		this.setBranchCreated(false);
		this.setBranchExists(false);
		this.setMergeEnabled(false);
		this.setRemoteId(null);
		this.setHistoryChecked(false);
		this.setMaxCommits(0);
		this.setDepth(DepthLevel.DEFAULT);
		this.setRebaseUsed(true);
		this.setNotifyFlag(true);
		this.setUpdateEnabled(true);
		this.setCommitMessage(null);
		this.setSkipEmpty(true);
		this.setPendingCommits(null);
		this.setForceUpdate(true);
	}

	public void setTargetRef(GitRef targetRef) {
		this.targetRef = targetRef;
	}

	public void setForceFlag(boolean forceFlag) {
		this.forceFlag = forceFlag;
	}

	public void setRebaseUsed(boolean rebaseUsed) {
		this.rebaseUsed = rebaseUsed;
	}

	public boolean isRebaseUsed() {
		return this.rebaseUsed;
	}

	public void setSourceBranch(Change sourceBranch) {
		this.sourceBranch = sourceBranch;
	}

	public void setHeadChecked(boolean headChecked) {
		this.headChecked = headChecked;
	}

	public void setKeepRemote(boolean keepRemote) {
		this.keepRemote = keepRemote;
	}

	public void setListener(ChangeSink listener) {
		this.listener = listener;
	}

	public void setBranchCreated(boolean branchCreated) {
		this.branchCreated = branchCreated;
	}

	public void setBranchExists(boolean branchExists) {
		this.branchExists = branchExists;
	}

	public void setRebaseMode(boolean rebaseMode) {
		this.rebaseMode = rebaseMode;
	}

	public void setMergeEnabled(boolean mergeEnabled) {
		this.mergeEnabled = mergeEnabled;
	}

	public void setRemoteId(ScmType remoteId) {
		this.remoteId = remoteId;
	}

	public void setHistoryChecked(boolean historyChecked) {
		this.historyChecked = historyChecked;
	}

	public void setFetchedRefs(Collection fetchedRefs) {
		this.fetchedRefs = fetchedRefs;
	}

	public void setMaxCommits(int maxCommits) {
		this.maxCommits = maxCommits;
	}

	public void setUpdateEnabled(boolean updateEnabled) {
		this.updateEnabled = updateEnabled;
	}

	public void setNotifyFlag(boolean notifyFlag) {
		this.notifyFlag = notifyFlag;
	}

	public void setDepth(DepthLevel depth) {
		this.depth = depth;
	}

	public void setCommitMessage(String commitMessage) {
		this.commitMessage = commitMessage;
	}

	public void setSkipEmpty(boolean skipEmpty) {
		this.skipEmpty = skipEmpty;
	}

	public void setPendingCommits(PendingCommits pendingCommits) {
		this.pendingCommits = pendingCommits;
	}

	public PendingCommits getPendingCommits() {
		return this.pendingCommits;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	@SneakyThrows
	private HistorySegment pushCommits(FetchReporter reporter) {
		// Captured before anything moves, so that flushRebase can restore HEAD after the push,
		// both on success and on an AppException.
		RevisionRef initialHead = this.repository.resolveRefOrThrow(GitRef.HEAD);
		// Reports the current HEAD object to the callback unless the caller already did so; bare
		// repositories skip this.
		if (!this.headChecked && !this.repository.isBare()) {
			this.setHead(this.repository.resolveBlobOrThrow(GitRef.HEAD));
		}

		// Must come before the snapshot check, because collectCommits is what sets remote.
		HistorySegment descriptor = this.collectCommits(this.targetRef);
		if (this.repository.isSnapshot(this.remote.getRemoteName())) {
			throw new AppException("The repository is \"snapshot\", unable to push");
		} else {
			if (!this.historyChecked) {
				this.finishSession();
			}

			HistorySegment finalized;
			try {
				finalized = this.pushAll(descriptor, reporter);
				this.flushRebase(initialHead);
			} catch (AbortException abort) {
				// an aborted push leaves the refs as they are
				throw abort;
			} catch (AppException failure) {
				// Other failures still restore HEAD before rethrowing; the abort branch is listed
				// first so that aborts bypass this.
				this.flushRebase(initialHead);
				throw failure;
			}

			return finalized;
		}
	}

	private void flushRebase(RevisionRef initialHead) throws AppException {
		if (this.isRebaseUsed() && initialHead.isRef()) {
			this.writeRefs(initialHead);
		}

	}

	private HistorySegment collectCommits(GitRef refToPush) {
		CommitView cmt = this.repository.commitViewOfRef(refToPush);
		// A null entry from the iterator ends collection early.
		List epoch = new ArrayList();
		CommitIterator changedRev = cmt.commits();

		while (changedRev.hasNext()) {
			RevCommit point = (RevCommit) changedRev.next();
			if (point == null) {
				break;
			}

			epoch.add(point);
		}

		long revision;
		RevCommit base;
		// No remote-tracked commit lies below the ref. The remote then comes from remoteId, no
		// branch is known, and the push starts from the last fetched revision.
		if (cmt.hasNoRemote()) {
			base = null;
			Logger.checkNotNull(this.remoteId,
					"All history consists of local commits, don't know remoteId and branch where to send commits.");
			this.prepareLocalBranch();
			revision = this.remote.getLastFetchedRevision();
		} else {
			// Otherwise the nearest remote commit is the base, and its revision is where pushing
			// resumes.
			base = cmt.getCommit();
			Logger.checkStateNotNull(this.remote);
			Logger.checkStateNotNull(this.remoteBranch);
			this.applyFetchResult(cmt, epoch.size() != 0);
			revision = cmt.getRevision();
		}

		// The fifth argument is the remote revision that the next commit builds on; the revision
		// slot starts at -1, meaning nothing has been committed yet. Start and end both begin at
		// base, which is null for local-only history.
		return new HistorySegment(epoch, this.maxCommits, base, base, revision, false, -1L, this.createCommitPolicy());
	}

	private void finishSession() throws AppException {
		this.remote.verifyUuid();
	}

	private void writeRefs(RevisionRef fallbackRef) throws AppException {
		try {
			// The callback is told first, then HEAD is pointed back at the captured reference.
			this.callback.onRefChange(this.repository, fallbackRef, true);
			RefUpdater.updateRefFromSpec(this.repository, GitRef.HEAD, fallbackRef);
		} catch (IOException ioError) {
			throw AppException.wrap(ioError);
		}
	}

	private void setHead(BlobId fromHead) {
		this.callback.onObjectUpdate(this.repository, fromHead);
	}

	private void prepareLocalBranch() {
		RemoteConfig cfg = this.repository.getRemoteRegistry().getRemote(this.remoteId);
		this.remote = this.repository.createRemote(cfg);
		this.remoteBranch = null;
	}

	/**
	 * hasLocalCommits is true when local commits exist. branchCreated is forced on only when
	 * sourceBranch differs from the remote branch and there is nothing to push. A sourceBranch
	 * equal to the remote branch is dropped unless branchExists.
	 */
	private void applyFetchResult(CommitView sync, boolean hasLocalCommits) {
		RemoteConfig cfg = sync.getRemoteConfig();
		this.remote = this.repository.createRemote(cfg);
		this.remoteBranch = (Change) Logger.checkNotNull(sync.getBranch());
		// With sourceBranch null neither branch runs, since equals(null) is false by contract.
		if (this.sourceBranch != null && !this.remoteBranch.equals(this.sourceBranch) && !hasLocalCommits) {
			this.branchCreated = true;
		} else if (this.remoteBranch.equals(this.sourceBranch) && !this.branchExists) {
			this.sourceBranch = null;
			this.branchCreated = false;
		}

	}

	protected HistorySegment pushAll(HistorySegment data, FetchReporter reporter) throws PushException {
		HistorySegment tmp = data;
		// When a new branch must be made, it is created in its own commit before any content is
		// pushed.
		if (this.needsRebase()) {
			tmp = this.createBranchCommit(data, reporter);
		}

		// Each pushNext sends the segment's tip and returns a new segment built from the remaining
		// commits; this repeats while exceedsLimit holds.
		for (; tmp.exceedsLimit(); tmp = this.pushNext(tmp, reporter)) {
			;
		}

		// A final update rebases or moves refs onto the last start commit, then reloads the
		// commits still above targetRef.
		if (this.isRebaseUsed()) {
			BlobId newHead = BlobId.of(tmp.start);
			this.dispatchUpdate(tmp.end, tmp.commits, tmp.context, newHead, false);
			List commits = this.listCommits(this.repository, this.targetRef);
			tmp = new HistorySegment(commits, this.maxCommits, tmp.start, tmp.end, tmp.timestamp, false, tmp.revision,
					tmp.context);
		}

		return tmp;
	}

	private HistorySegment pushNext(HistorySegment data, FetchReporter reporter) throws PushException {
		reporter.finish();
		RevCommit tail = data.getTip();
		HistorySegment newData = this.pushCommit(data, tail, this.messageOf(tail), reporter);
		if (this.isRebaseUsed()) {
			return this.finishPush(newData, true);
		} else {
			// Without rebasing, a successful commit is recorded directly. The local commit is
			// mapped to the branch URL, revision and remote UUID, and the last fetched revision
			// advances.
			if (newData.revision != -1L) {
				BlobId commitId = BlobId.ofCommit(tail);
				// remoteBranch here may already be the former sourceBranch, because pushChanges
				// swaps them after the first commit.
				String branchName = this.remoteBranch.getName();
				RemoteUrl url = this.remote.getRemote().getBaseUrl().appendPath(branchName, true);
				CommitMapping metaInfo = new CommitMapping(url, newData.revision, this.remote.getUuid());
				this.repository.getUrlProvider().put(commitId, metaInfo);
				this.repository.getUrlProvider().record(this.remote.getUuid(), this.remoteBranch.getBranch().getName(),
						newData.revision, commitId);
				this.remote.updateLastFetched(newData.revision);
			}

			// Example: a segment based on revision 100 whose commit lands as 101 continues from
			// 101; if nothing was committed (-1), it stays at 100.
			return new HistorySegment(newData.commits, newData.limit, tail, tail,
					newData.revision == -1L ? newData.timestamp : newData.revision, false, newData.revision,
					newData.context);
		}
	}

	private HistorySegment pushCommit(HistorySegment lst, RevCommit commit, String commitMsg, FetchReporter reporter)
			throws PushException {
		// prevId is null when end is null, as for the first commit of local-only history.
		BlobId prevId = this.treeIdOf(lst.end);
		BlobId currId = this.treeIdOf(commit);
		// A merge commit is refused when it would include commits fetched from others during this
		// push.
		if (this.mergeEnabled && this.hasMultipleParents(commit)) {
			this.checkMergeCommit(commit);
		}

		CommitListener listener = this.buildMergeInfo(commit);

		try {
			long n = this.pushChanges(prevId, currId, reporter, commitMsg, lst.timestamp, listener);
			// The pushed commit is dropped from the end of the list and becomes the new end;
			// forward records that merge info was tracked.
			return new HistorySegment(lst.commits.subList(0, lst.commits.size() - 1), this.maxCommits, lst.start,
					commit, lst.timestamp, listener != null, n, lst.context);
		} catch (PushException pushError) {
			// On failure with rebaseUsed, local refs are first brought onto the last good start
			// before the error propagates.
			if (this.isRebaseUsed()) {
				BlobId newHead = BlobId.of(lst.start);
				if (lst.end != null) {
					this.dispatchUpdate(lst.end, lst.commits, lst.context, newHead, false);
				}

				this.listCommits(this.repository, this.targetRef);
			}

			throw pushError;
		}
	}

	@SneakyThrows
	private void checkMergeCommit(RevCommit commit) {
		PendingCommits pendingCommits = this.getPendingCommits();
		if (pendingCommits != null) {
			List commits = pendingCommits.getCommits();
			// Nothing is compared when no pending commits were gathered.
			if (commits.size() > 0) {
				boolean hasRemoteChanges = this.hasRemoteChanges(commit, commits);
				if (hasRemoteChanges) {
					throw new AppException("Unable to send merge commit " + commit.getName()
							+ " to the SVN repository. While sending we've fetched commits that were done by someone else: "
							+ pendingCommits + ". Please review fetched changes and retry.");
				}
			}

		}
	}

	@SneakyThrows
	private boolean hasRemoteChanges(RevCommit commit, List ref) {
		RevWalk rw = new RevWalk(this.repository.getRepository());
		try {
			rw.reset();
			rw.markStart(rw.lookupCommit(commit.getId()));
			rw.setRevFilter(RevFilter.ALL);
			Iterator iterator = rw.iterator();

			while (iterator.hasNext()) {
				RevCommit c = (RevCommit) iterator.next();
				if (ref.contains(c)) {
					return true;
				}
			}

			return false;
		} catch (IOException ioError) {
			throw AppException.wrap(ioError);
		} finally {
			rw.dispose();
		}
	}

	private BlobId treeIdOf(RevCommit commit) {
		return commit != null ? BlobId.of(commit.getTree()) : null;
	}

	private String messageOf(RevCommit commit) {
		// Uses the repository's cleaned message, then formats it for the remote.
		return MessageFormatter.format(this.repository.getCleanMessage(commit));
	}

	private boolean needsRebase() {
		// sourceBranch is read only when branchCreated is true; prepare, applyFetchResult and
		// pushChanges keep it non-null in that case.
		return this.branchCreated && this.hasDivergedBranch();
	}

	private CommitListener buildMergeInfo(RevCommit commit) {
		// Merge tracking is built only with mergeEnabled; a null listener also makes pushCommit
		// mark the segment as not forward.
		if (!this.mergeEnabled) {
			return null;
		} else {
			ListenerBuilder b = new ListenerBuilder(this.repository, this.remote, this.remoteBranch, BlobId.of(commit));
			b.setSkipEmpty(this.skipEmpty);
			return b.build();
		}
	}

	private boolean hasDivergedBranch() {
		// A branch that differs from the remote one, or an existing branch to be replaced, needs
		// its own creation commit.
		return !this.sourceBranch.equals(this.remoteBranch) || this.branchExists;
	}

	private HistorySegment createBranchCommit(HistorySegment startState, FetchReporter reporter) {
		reporter.finish();
		String commitMsg = this.getCommitMessage(startState.timestamp);
		// Sends no tree change, only the copy configured in pushChanges; the segment then restarts
		// from the same start with the new revision.
		long newRevision = this.pushChanges(BlobId.none(), BlobId.none(), reporter, commitMsg, startState.timestamp,
				null);
		Logger.checkArgument(newRevision != -1L, "Unable to create a the branch in separate commit");
		HistorySegment data = new HistorySegment(startState.commits, this.maxCommits, startState.start, startState.start,
				startState.timestamp, false, newRevision, startState.context);
		// false keeps selectResult from rebasing, since no local commit was pushed.
		if (this.isRebaseUsed()) {
			data = this.finishPush(data, false);
		} else {
			this.remote.updateLastFetched(data.revision);
			// By now pushChanges has made the new branch the remoteBranch, so this records the
			// head of the new branch.
			GitRef branchRef = this.remoteBranch.getBranch();
			BlobId branchHead = this.repository.resolveBlob(branchRef);
			if (branchHead != null) {
				this.repository.getUrlProvider().record(this.remote.getUuid(), branchRef.getName(), newRevision, branchHead);
			}
		}

		return data;
	}

	private String getCommitMessage(long revision) {
		return this.commitMessage != null ? this.commitMessage : this.buildCreateMessage(revision);
	}

	/**
	 * Example: "Created branch /feature from /trunk:100", with "Created or replaced" when
	 * branchExists is set. A revision of -1 drops ":100", and a null remoteBranch drops the whole
	 * "from" part.
	 */
	private String buildCreateMessage(long revision) {
		StringBuilder buf = new StringBuilder();
		if (this.branchExists) {
			buf.append("Created or replaced");
		} else {
			buf.append("Created");
		}

		buf.append(" branch /");
		buf.append(this.sourceBranch.getName());
		if (this.remoteBranch != null) {
			buf.append(" from /").append(this.remoteBranch.getName());
			if (revision != -1L) {
				buf.append(':').append(revision);
			}
		}

		return buf.toString();
	}

	private HistorySegment finishPush(HistorySegment startState, boolean isNewCommit) {
		// Syncs the committed revision back first, so that newState describes the remote branch
		// head.
		HistorySegment newState = this.refreshFetch(startState);
		if (this.hasPendingCommits()) {
			this.notifyNewCommits(startState, newState);
		}

		return this.selectResult(startState, newState, isNewCommit);
	}

	private boolean hasPendingCommits() {
		return this.getPendingCommits() != null;
	}

	private void notifyNewCommits(HistorySegment oldState, HistorySegment newState) {
		RevCommit phCommit = oldState.start;
		RevCommit head = newState.start;
		long hrev = newState.revision;
		// Nothing new arrived when the head did not move away from the old start.
		if (head != null) {
			if (phCommit == null || !phCommit.getId().equals(head.getId())) {
				this.walkNewCommits(phCommit, head, hrev);
			}
		}
	}

	// collects commits fetched from the remote that belong to other revisions than the pushed one
	private void walkNewCommits(RevCommit phCommit, RevCommit head, long hrev) {
		RevWalk w = new RevWalk(this.repository.getRepository());

		try {
			CommitIterator iterator = CommitBuilders.commitIterator(w, head);

			while (iterator.hasNext()) {
				RevCommit point = (RevCommit) iterator.next();
				// The walk stops at the old start or at a null entry. Commits without metadata, or
				// at the just-committed revision hrev, are not pending.
				if (point == null || phCommit != null && phCommit.getId().equals(point.getId())) {
					break;
				}

				CommitMapping metaInfo = this.repository.getUrlProvider()
						.lookup(BlobId.ofCommit(point));
				if (metaInfo != null && metaInfo.getRevision() != hrev) {
					this.addPendingCommit(point);
				}
			}
		} finally {
			w.dispose();
		}

	}

	private void addPendingCommit(RevCommit newCommit) {
		PendingCommits pendingCommits = this.getPendingCommits();
		if (pendingCommits != null) {
			pendingCommits.add(newCommit);
		}

	}

	private HistorySegment selectResult(HistorySegment oldState, HistorySegment newState, boolean isNewCommit) {
		// Only a pushed local commit whose remote counterpart differs needs local rewriting;
		// otherwise the fetched head simply becomes start and end is kept.
		if (this.needsSvnPush(oldState, newState) && isNewCommit) {
			BlobId newHead = BlobId.ofCommit(newState.start.getId());
			// Local refs move onto the fetched head, then the commits above targetRef are reloaded
			// with a fresh commit policy.
			this.dispatchUpdate(newState.end, newState.commits, newState.context, newHead, !newState.hasRevision());
			List commits = this.listCommits(this.repository, this.targetRef);
			return new HistorySegment(commits, this.maxCommits, newState.start, newState.start, newState.timestamp, false,
					newState.revision, this.createCommitPolicy());
		} else {
			List commits = newState.commits;
			return new HistorySegment(commits, this.maxCommits, newState.start, newState.end, newState.timestamp, false,
					newState.revision, newState.context);
		}
	}

	private MoveTracker createCommitPolicy() {
		return new TrackingJournal(this.repository);
	}

	private boolean needsSvnPush(HistorySegment old, HistorySegment after) {
		// The expected parent of the remote commit: old.start, or the single parent of old.end
		// when start is null.
		RevCommit[] parentsHead = this.parentsOf(old.end);
		ObjectId parent = this.pickParent(parentsHead, old.start);
		// Merge tracking or a missing revision always forces a rewrite.
		if (after.forward) {
			return true;
		} else if (!after.hasRevision()) {
			return true;
		} else {
			RevCommit[] parentsHead1 = this.parentsOf(after.start);
			if (parentsHead.length == 0 && parentsHead1.length == 0) {
				return false;
			} else if (parentsHead.length == 1 && parentsHead1.length == 1 && parentsHead1[0].equals(parent)
					&& after.end.getTree().equals(after.start.getTree())
					&& (!after.exceedsLimit() || !this.hasMultipleParents(after.getTip()))) {
				return false;
			} else {
				return true;
			}
		}
	}

	private ObjectId pickParent(RevCommit[] parentsHead, RevCommit prevHead) {
		return prevHead != null ? prevHead : (parentsHead.length == 1 ? parentsHead[0] : null);
	}

	@SneakyThrows
	private void storeRevision(RevCommit oldHead, BlobId newHead) {
		BlobId oldHeadId = oldHead == null ? null : BlobId.of(oldHead);
		try {
			// In non-rebase mode, HEAD and targetRef are reported to the callback, which is then
			// asked to move HEAD from oldHead to newHead.
			this.callback.onObjectUpdate(this.repository, this.repository.resolveBlobOrThrow(GitRef.HEAD));
			if (this.targetRef != GitRef.HEAD) {
				this.callback.onRefChange(this.repository, new RevisionRef(this.repository.resolveBlobOrThrow(this.targetRef)),
						true);
			}

			// When HEAD is already at newHead, this returns early, which also skips the targetRef
			// update at the end.
			if (this.repository.resolveBlobOrThrow(GitRef.HEAD).equals(newHead)) {
				return;
			}

			this.callback.onRefUpdate(this.repository, null, oldHeadId, newHead);
		} catch (ConflictException conflict) {
			// A conflict is aborted through the callback before it propagates.
			this.abortRebase();
			throw conflict;
		} catch (IOException ioError) {
			throw AppException.wrap(ioError);
		}

		// targetRef follows wherever HEAD ended up.
		if (this.targetRef != GitRef.HEAD) {
			RefUpdater.updateRef(this.repository, this.targetRef, this.repository.resolveBlobOrThrow(GitRef.HEAD), false);
		}
	}

	private void abortRebase() {
		try {
			this.callback.onRepositoryOpen(this.repository);
		} catch (IOException ioError) {
			// An abort failure is only logged, so the original conflict still propagates.
			Logger.getLogger().warn("Unable to abort rebase", ioError);
		}

	}

	private void dispatchUpdate(RevCommit oldHead, List commits,
			RebaseState state,
			BlobId newHead, boolean dotCommit) {
		// No update happens without a new head or when updateEnabled is off; rebaseMode chooses
		// rebasing over moving HEAD.
		if (newHead != null && this.updateEnabled) {
			if (this.rebaseMode) {
				this.rebaseCommits(newHead, commits, state);
			} else {
				this.storeRevision(oldHead, newHead);
			}

		}
	}

	@SneakyThrows
	private void rebaseCommits(BlobId newHead, List list, RebaseState basis) {
		// The last list entry is taken as the oldest. A root is mapped to newHead directly;
		// otherwise its first parent is, so the rest replays onto newHead.
		if (list.size() != 0) {
			RevCommit last = (RevCommit) list.get(list.size() - 1);
			if (last.getParentCount() == 0) {
				BlobId rootId = BlobId.ofCommit(last);
				basis.putRoot(rootId, newHead);
				basis.track(rootId);
			} else {
				BlobId parentId = BlobId.of(this.parentsOf(last)[0]);
				basis.putParent(parentId, newHead);
				basis.track(parentId);
			}
		}

		// Every ref's current commit is registered in basis: added when unknown, tracked when
		// already mapped.
		Iterator refs = this.repository.listRefs().iterator();

		while (refs.hasNext()) {
			GitRef ref = (GitRef) refs.next();
			BlobId refId = this.repository.resolveBlobOrThrow(ref);
			if (basis.lookup(refId) == null) {
				basis.add(refId);
			} else {
				basis.track(refId);
			}
		}

		RebaseStep step = new RebaseStep(this.repository, basis, this.callback);
		step.setPreserveWork(true);
		step.setHandler(new ReferenceUpdater(this.repository, this.callback, this.fetchedRefs));
		// Runs with preserveWork; any conflict left in the step's state aborts with an error.
		step.end(FetchReporter.NONE);
		if (step.getState().hasConflicts()) {
			throw new AppException(
					"The received commits conflict with local commits, resolve conflicts manually or abort");
		}

		// With nothing to replay, targetRef is moved straight to newHead.
		if (list.size() == 0) {
			RefUpdater.updateRefWithCallback(this.repository, this.targetRef, new RevisionRef(newHead), this.callback);
		}
	}

	private HistorySegment refreshFetch(HistorySegment descriptor) {
		this.sendCommitToSvn(descriptor.end, descriptor.revision);
		return this.refreshHead(descriptor);
	}

	private HistorySegment refreshHead(HistorySegment data) {
		GitRef branchRef = this.remoteBranch.getBranch();
		// The sync must have mapped the branch head to a revision; missing metadata is treated as
		// an internal error.
		BlobId headId = this.repository.resolveBlobOrThrow(branchRef);
		CommitMapping metaInfo = this.repository.getUrlProvider().lookup(headId);
		if (metaInfo == null) {
			Logger.error("The commit being fetched is without metadata: BUG");
			throw new IllegalStateException();
		} else {
			// A branch made by a plain copy points at the copied commit, which names an older revision
			// than the one just committed.
			long newRevision = Math.max(metaInfo.getRevision(), data.revision);
			// Example: the head maps to 120 and 125 was just committed, so 125 is kept.
			RevCommit newHead = this.repository.parseCommit(headId);
			BlobId endId = BlobId.ofCommit(data.end);
			// In rebaseMode the pushed commit, unless it is the start or already the head, is
			// mapped onto the fetched head so that later rebasing replaces it.
			if (!endId.equals(BlobId.of(data.start)) && !endId.equals(headId) && this.rebaseMode) {
				data.context.putParent(endId, headId);
				data.context.track(endId);
			}

			// start becomes the fetched head and timestamp the newer revision; end and revision
			// stay as they were after the push.
			return new HistorySegment(data.commits, this.maxCommits, newHead, data.end, newRevision, data.forward,
					data.revision, data.context);
		}
	}

	private void sendCommitToSvn(RevCommit mCommit, long revision) {
		TimeoutConfigurator sync = new TimeoutConfigurator(this.repository, this.remote.getRemoteName(), this.callback);
		// With revision -1 (nothing committed), the sync keeps its default history settings.
		// Otherwise it targets that revision only and, for tracked merges, passes the extra
		// parents.
		sync.setStartRevision(-1L);
		if (revision != -1L) {
			sync.setRevision(revision);
			if (this.mergeEnabled && this.hasMultipleParents(mCommit)) {
				sync.setExtraParents(this.extraParents(mCommit));
			}

			sync.setFullHistory(false);
		}

		sync.setForceSync(true);
		sync.setNotify(this.notifyFlag);
		sync.setRef(null);
		sync.execute(FetchReporter.NONE);
	}

	private boolean hasMultipleParents(RevCommit mergeCommit) {
		return mergeCommit.getParentCount() > 1;
	}

	private Collection extraParents(RevCommit mergeCommit) {
		// Example: parents A, B, C give B and C; the first parent is left out.
		Collection extraParents = new ArrayList(mergeCommit.getParentCount() - 1);
		RevCommit[] parents = this.parentsOf(mergeCommit);

		for (int i = 1; i < parents.length; ++i) {
			BlobId parent = BlobId.of(parents[i]);
			extraParents.add(parent);
		}

		return extraParents;
	}

	private RevCommit[] parentsOf(RevCommit commit) {
		RevCommit[] p = commit.getParents();
		return p == null ? new RevCommit[0] : p;
	}

	private long pushChanges(BlobId oldHead, BlobId newHead, FetchReporter reporter, String commitMessage, long timestamp, CommitListener listener) {
		// Field names differ from the options they feed: forceFlag skips empty commits, keepRemote
		// retries on conflict, branchCreated makes it recursive, and branchExists allows an
		// existing target.
		CommitOperation cmd = new CommitOperation(this.repository, this.remote, oldHead, newHead, this.remoteBranch, timestamp);
		cmd.setCopySource(this.sourceBranch);
		cmd.setCommitMessage(commitMessage);
		cmd.setSkipEmptyCommits(this.forceFlag);
		cmd.setRetryOnConflict(this.keepRemote);
		cmd.setRecursive(this.branchCreated);
		cmd.setAllowExisting(this.branchExists);
		cmd.setListener(listener);
		cmd.setDepth(this.depth);
		cmd.setAnalyzeTree(this.forceUpdate);
		// When a branch is copied or replaced, the copy is taken at the base revision carried in
		// timestamp.
		if (this.branchExists || this.sourceBranch != null) {
			cmd.setCopyRevision(timestamp);
		}

		cmd.end(reporter);
		// once the branch has been created remotely it becomes the push target
		if (this.sourceBranch != null) {
			this.remoteBranch = this.sourceBranch;
			this.sourceBranch = null;
			this.branchCreated = false;
		}

		// Callers treat -1 as meaning no commit was made.
		return cmd.getCommittedRevision();
	}

	private List listCommits(GitConfigSource repo, GitRef ref) {
		// Reloads every commit above the ref's current commit; used to see what is left after refs
		// move.
		CommitView sync = repo.commitView(repo.resolveBlobOrThrow(ref));
		List commits = new ArrayList();
		CommitIterator it = sync.commits();

		while (it.hasNext()) {
			RevCommit mCommit = (RevCommit) it.next();
			commits.add(mCommit);
		}

		return commits;
	}

}
