/*
 * Acts as a RefListener that moves refs after a rebase. onStart widens an optional set of allowed
 * refs with the targets of any symbolic chain that touches that set. onFinish takes each selected
 * ref (the widened set, or all refs when there is none) and finds the commit it or its tag points
 * at. It then looks up that commit's rewritten id in the RebaseState and updates the ref through
 * RefUpdater with the callback, writing a fresh tag object for tags. onProgress does nothing.
 */
package app.rebase;

import app.svn.remote.CommitBuilders;
import app.svn.remote.Logger;
import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.errors.AppException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

public class ReferenceUpdater implements RefListener
{
	private final GitConfigSource repository;
	private final RefChangeCallback updater;
	private final Map resultCache;
	private Collection restrictTo;

	public ReferenceUpdater(GitConfigSource repository, RefChangeCallback updater, Collection restrictTo)
	{
		this.repository = repository;
		this.updater = updater;
		// Copied into a HashSet because onStart adds to it; null means every ref is processed.
		this.restrictTo = restrictTo == null ? null : new HashSet(restrictTo);
		this.resultCache = new HashMap();
	}

	@Override
	public void onStart(RebaseState state)
	{
		if (restrictTo == null) {
			return;
		}
		Set dependent = new HashSet();
		Collection refs = repository.listRefs();
		for (Object ref : refs) {
			GitRef gitRef = (GitRef) ref;
			RevisionRef root = repository.resolveRefOrThrow(gitRef);
			// A ref matches when it or any ref along its symbolic chain is listed, and every
			// target along the chain is then added. Example: with only HEAD listed and HEAD
			// pointing at refs/heads/main, main is added.
			boolean matched = restrictTo.contains(gitRef);
			Collection traversed = new HashSet();
			do {
				if (root.isRef()) {
					GitRef next = root.getRef();
					traversed.add(next);
					matched = matched || restrictTo.contains(next);
					root = repository.resolveRefOrThrow(next);
				}
			} while (root.isRef());
			if (!matched) {
				continue;
			}
			dependent.addAll(traversed);
		}
		// Additions are made only after the loop, so membership tests use the original set and a
		// newly added target cannot make further refs match.
		restrictTo.addAll(dependent);
	}

	@Override
	public void onFinish(RebaseState state)
	{
		for (Object ref : selectedCommits(repository)) {
			updateRef(state, (GitRef) ref);
		}
	}

	@Override
	public void onProgress(RebaseState state)
	{
		// nothing to handle on progress
	}

	private void updateRef(RebaseState state, GitRef ref)
	{
		RevisionRef result = (RevisionRef) resultCache.get(ref);
		if (result == null) {
			result = repository.resolveRefOrThrow(ref);
		}
		// Refs that do not resolve to a commit id are skipped.
		if (!result.isCommit()) {
			return;
		}
		BlobId refSha1 = result.getCommitId();
		RevObject revObject = parseObject(refSha1);
		// A tag is looked up through the object it points at; a null mapping means that commit was
		// not rewritten, and the ref stays.
		BlobId mappedId = rewriteObject(revObject, state.mappedId(resolveCommit(revObject)));
		if (mappedId != null) {
			RefUpdater.updateRefWithCallback(repository, ref, new RevisionRef(mappedId), updater);
		}
	}

	private BlobId rewriteObject(RevObject revObject, BlobId mappedId)
	{
		if (mappedId == null) {
			return null;
		}
		if (revObject instanceof RevCommit) {
			return mappedId;
		}
		if (revObject instanceof RevTag) {
			RevTag tag = (RevTag) revObject;
			TagBuilder tagBuilder = CommitBuilders.toTagBuilder(tag);
			// The new tag keeps the old tag's data but points at the rewritten commit, so the ref
			// moves to a new tag object.
			tagBuilder.setObjectId(mappedId.getObjectId(), Constants.OBJ_COMMIT);
			return repository.insertTag(tagBuilder);
		}
		Logger.warn("Expected that " + BlobId.of(revObject) + " is a commit or tag");
		return null;
	}

	private BlobId resolveCommit(RevObject revObject)
	{
		if (revObject instanceof RevCommit) {
			return BlobId.fromId(revObject);
		}
		if (revObject instanceof RevTag) {
			RevTag tag = (RevTag) revObject;
			return BlobId.fromId(tag.getObject());
		}
		throw new AppException(revObject.getId().getName() + " is not a commit or a tag");
	}


	private RevObject parseObject(BlobId refSha1)
	{
		Repository jgitRepository = repository.getRepository();
		RevWalk revWalk = new RevWalk(jgitRepository);
		try {
			RevObject result = revWalk.parseAny(refSha1.getObjectId());
			// The body is parsed so a tag's target is available to resolveCommit.
			revWalk.parseBody(result);
			return result;
		} catch (IOException e) {
			throw AppException.wrap(e);
		} finally {
			revWalk.dispose();
		}
	}

	private Collection selectedCommits(GitConfigSource repository)
	{
		Collection refs = repository.listRefs();
		// When set, the widened restrictTo replaces the full ref list.
		return restrictTo != null ? restrictTo : refs;
	}
}
