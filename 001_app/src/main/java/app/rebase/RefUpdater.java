/*
 * Moves, deletes and relinks git refs through JGit RefUpdate, turning failures into AppException.
 * updateRef force-moves or deletes a ref, and linkHead makes a ref symbolic. updateRefFromSpec
 * chooses between the two by whether a RevisionRef names a commit or a ref. updateRefWithCallback
 * resolves a ref to its leaf. When that leaf is the ref HEAD points at and the tree would change,
 * it first lets the callback update the working tree with HEAD detached; only then does it move
 * the ref. An instance runs a single updateRef as a step, after prepare checks that the ref name
 * is set.
 */
package app.rebase;

import app.svn.remote.CommitBuilders;
import app.svn.remote.Logger;
import app.svn.remote.RevisionRef;
import app.svn.remote.GitConfigSource;
import app.errors.AppException;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.RefUpdate.Result;
import org.eclipse.jgit.lib.Repository;

public class RefUpdater extends BaseStep {
	/**
	 * Ref that run moves; prepare requires it to be non-null.
	 */
	private final GitRef refName;
	/**
	 * Commit that run moves the ref to; null makes run delete the ref instead.
	 */
	private final BlobId target;

	/**
	 * A null target makes updateRef delete the ref rather than move it.
	 */
	public static void deleteRef(final GitConfigSource repository,
			final GitRef ref) {
		// detach is true, so JGit deletes the named ref itself even when it is symbolic, rather
		// than the ref it points at.
		updateRef(repository, ref, null, true);
	}

	/**
	 * Moves use forceUpdate, so non-fast-forward moves are accepted, and deletes are forced. Only
	 * FAST_FORWARD, FORCED, NEW and NO_CHANGE count as success; any other result becomes an
	 * IOException, which is wrapped.
	 */
	@SneakyThrows
	public static void updateRef(final GitConfigSource repository,
			final GitRef ref, final BlobId target, final boolean detach) {
		try {
			final RefUpdate update = repository.getRepository()
					.updateRef(ref.getRefName()
							.getFullName(), detach);
			final ObjectId id = target != null ? target.toObjectId() : null;
			final Result result;
			// A null target gives a null id, so this path deletes the ref; deleteRef reaches it
			// that way.
			if (id == null) {
				update.setForceUpdate(true);
				result = update.delete();
			} else {
				update.setNewObjectId(id);
				result = update.forceUpdate();
			}
			if (result != Result.FAST_FORWARD
					&& result != Result.FORCED
					&& result != Result.NEW
					&& result != Result.NO_CHANGE) {
				throw new IOException("Could not update '" + ref + "' to "
						+ target);
			}
		} catch (final IOException e) {
			// The IOException thrown above lands here as well; SneakyThrows lets the wrapped
			// result escape undeclared.
			throw AppException.wrap(e);
		}
	}

	/**
	 * Makes HEAD a symbolic link to branch; nothing is written when branch is the GitRef.HEAD
	 * instance itself.
	 */
	public static void switchHead(final GitConfigSource repository, final GitRef branch) {
		linkHead(repository, GitRef.HEAD, branch);
	}

	public static void updateRefFromSpec(final GitConfigSource repository,
			final GitRef ref, final RevisionRef spec) {
		// A commit spec moves the ref without detaching it, a ref spec makes it symbolic, and any
		// other spec throws UnsupportedOperationException.
		if (spec.isCommit()) {
			updateRef(repository, ref, spec.getCommitId(), false);
		} else if (spec.isRef()) {
			linkHead(repository, ref, spec.getRef());
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public static void updateRefWithCallback(final GitConfigSource repository,
			final GitRef refName, final RevisionRef spec, final RefChangeCallback callback) {
		// The name is resolved to its leaf first, so a symbolic name updates the branch it points
		// at. The ref must exist, because its looked-up Ref is dereferenced.
		applyUpdate(repository, resolveRefTarget(repository, refName), spec, callback);
	}

	public RefUpdater(final GitConfigSource repository,
			final GitRef refName, final BlobId target) {
		super(repository);
		this.refName = refName;
		this.target = target;
	}

	@Override
	public void run(final FetchReporter monitor) {
		// detach is false, so when refName is symbolic the ref it points at is moved.
		updateRef(repository, this.refName, this.target, false);
	}

	@Override
	protected void prepare() {
		// Guards run against a missing ref name.
		Logger.assertTrue(this.refName != null);
	}

	private static void applyUpdate(final GitConfigSource repository, final GitRef refName,
			final RevisionRef spec, final RefChangeCallback callback) {
		// The working tree is updated through the callback before the ref itself moves, while HEAD
		// still names the old commit.
		updateTarget(repository, refName, spec, callback);
		updateRefFromSpec(repository, refName, spec);
	}

	private static GitRef resolveRefTarget(
			final GitConfigSource repository,
			final GitRef refName) {
		// The leaf's full name is parsed back into a GitRef.
		final Ref branch = lookupRef(repository.getRepository(), refName);
		return RefName.parse(branch.getName())
				.toGitRef();
	}

	/**
	 * Acts only when target is the ref HEAD resolves to and the spec's tree differs from HEAD's
	 * tree. HEAD is detached at its current commit while the callback updates the working tree,
	 * then restored to its previous symbolic or direct value, also when the callback fails.
	 */
	private static void updateTarget(final GitConfigSource repository, final GitRef target,
			final RevisionRef spec,
			final RefChangeCallback callback) {
		if (!isCurrentRef(repository, target)) {
			return;
		}
		final BlobId headId = repository.resolveBlobOrThrow(GitRef.HEAD);
		// Equal trees leave nothing for the working tree to change, so the callback is skipped.
		// For example, a new commit with the same tree as HEAD goes straight to the ref move.
		if (sameRef(repository, new RevisionRef(headId), spec)) {
			return;
		}
		callback.onObjectUpdate(repository, headId);
		// HEAD's current symbolic or direct form is captured before detaching, so the finally
		// block can put it back.
		final RevisionRef symbolicRef = repository.resolveRefOrThrow(GitRef.HEAD);
		setHeadObject(repository, headId);
		try {
			applyToHead(repository, spec, callback);
		} finally {
			// Runs even when the callback throws, so a failed callback still leaves HEAD in its
			// captured form.
			setHeadRef(repository, symbolicRef);
		}
	}

	private static boolean sameRef(final GitConfigSource repository, final RevisionRef r1,
			final RevisionRef r2) {
		// Compares the trees the two specs resolve to, not their commit ids.
		return CommitBuilders.resolveToTree(repository, r1)
				.equals(CommitBuilders.resolveToTree(repository, r2));
	}

	private static void setHeadObject(final GitConfigSource repository,
			final BlobId headId) {
		// detach true writes the id into HEAD itself rather than into the branch HEAD points to.
		updateRef(repository, GitRef.HEAD, headId, true);
	}

	private static void setHeadRef(final GitConfigSource repository, final RevisionRef symbolicRef) {
		// A ref spec relinks HEAD symbolically; a commit spec writes the id into HEAD, which is
		// currently detached.
		updateRefFromSpec(repository, GitRef.HEAD, symbolicRef);
	}

	@SneakyThrows
	private static void applyToHead(final GitConfigSource repository,
			final RevisionRef spec,
			final RefChangeCallback callback) {
		try {
			callback.onRefChange(repository, spec, true);
		} catch (final Exception e) {
			// the callback does not declare IOException, but may still throw it
			if (e instanceof IOException) {
				throw AppException.wrap((IOException)e);
			}
			// Any other exception, checked or not, is rethrown unchanged, which SneakyThrows
			// permits.
			throw e;
		}
	}

	private static boolean isCurrentRef(final GitConfigSource repository,
			final GitRef targetRef) {
		// Both names are resolved to their leaf refs before comparison, so a symbolic HEAD is
		// compared by the branch it points at.
		final Repository repo = repository.getRepository();
		final Ref targetRefTarget = lookupRef(repo, targetRef);
		final Ref headBranch = lookupRef(repo, GitRef.HEAD);
		return headBranch.equals(targetRefTarget);
	}

	@SneakyThrows
	private static Ref lookupRef(final Repository repo, final GitRef targetRef) {
		try {
			// getLeaf follows symbolic links to the final ref. A missing ref makes getRef return
			// null, so callers must pass existing refs.
			return repo.getRef(targetRef.getRefName()
					.getFullName())
					.getLeaf();
		} catch (final IOException e) {
			throw AppException.wrap(e);
		}
	}

	@SneakyThrows
	private static void linkHead(final GitConfigSource repository, final GitRef head,
			final GitRef branch) {
		try {
			// Reference comparison, not equals: only a link of a ref to the very same GitRef
			// instance is skipped.
			if (branch == head) {
				return;
			}
			final Result result = repository.getRepository()
					.updateRef(head.getRefName()
							.getFullName())
					.link(branch.getRefName()
							.getFullName());
			// Same four accepted results as updateRef; any other result becomes an IOException,
			// which is wrapped below.
			if (result != Result.FAST_FORWARD
					&& result != Result.FORCED
					&& result != Result.NEW
					&& result != Result.NO_CHANGE) {
				throw new IOException("Could not update HEAD to " + branch);
			}
		} catch (final IOException e) {
			throw AppException.wrap(e);
		}
	}
}
