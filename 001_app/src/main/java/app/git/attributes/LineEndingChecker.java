/*
 * Detects working-tree files whose checked-out form no longer matches the index because
 * line-ending attributes changed. load walks every .gitattributes in the index and builds both an
 * attributes cache and a digest of their contents. isUpToDate repeats the digest walk and compares
 * the result. findDirty builds a fresh cache, walks all index entries and passes those whose text
 * or eol attribute differs from the loaded cache to a DirtyFileDetector. A checker made by create
 * has no cache and no digest, so isUpToDate is false and findDirty passes every file entry on.
 */
package app.git.attributes;

import app.rebase.BlobId;
import app.rebase.RepoCheck;
import app.svn.remote.CommitBuilders;
import app.svn.remote.PathUtils;
import app.svn.remote.eol.LineEnding;
import app.svn.remote.encoding.PathDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.IO;
import org.vcs.git.config.CoreSettings;
import org.vcs.git.util.ObjectUtil;

import app.errors.AppException;

public class LineEndingChecker {

	public static LineEndingChecker create(final Repository repository, final PathDecoder pathDecoder, final RepoCheck repoCheck) {

		return new LineEndingChecker(repository, null, null, pathDecoder, repoCheck);

	}

	public static LineEndingChecker load(final Repository repository, final PathDecoder pathDecoder, final RepoCheck repoCheck) throws AppException {

		final AttributesLoader loader = new AttributesLoader(repository);
		final DigestCollector digester = new DigestCollector();
		// One walk feeds both the loader and the digest collector, so the cache and the digest
		// describe the same attribute files.
		walkAttributes(repository, pathDecoder, new CompositeContentVisitor(loader, digester));

		return new LineEndingChecker(repository, loader.getCache(), digester.getDigest(), pathDecoder, repoCheck);

	}

	static boolean equalsIgnoringEol(final File a, final InputStream b) throws IOException {

		boolean equal = true;
		final BufferedInputStream bisa;
		// If the file cannot be opened, b is closed before the exception goes on, so the caller's
		// stream is closed on every path.
		try {
			bisa = new BufferedInputStream(new FileInputStream(a));
		} catch (final IOException e) {
			b.close();
			throw e;
		}
		try {
			final LineEnding eol = LineEnding.LF;

			try {

				// Both sides are converted to LF, so "a\r\nb" and "a\nb" compare equal.
				final EolConvertingStream eolConvertedA = new EolConvertingStream(new BufferedInputStream(bisa), eol);
				final EolConvertingStream eolConvertedB = new EolConvertingStream(new BufferedInputStream(b), eol);
				equal = streamsEqual(eolConvertedA, eolConvertedB);

			} finally {
				b.close();
			}
		} finally {
			bisa.close();
		}

		return equal;
	}

	static boolean streamsEqual(final InputStream bis1, final InputStream bis2) throws IOException {

		boolean equal = true;
		int ch1, ch2;
		do {

			ch1 = bis1.read();
			ch2 = bis2.read();

			// The streams are equal only when both end on the same read; a shorter stream yields
			// -1 against a byte, so "ab" against "abc" fails on the third read. Neither stream is
			// closed here.
			if (ch1 < 0 && ch2 < 0) {
				break;
			}

			if (ch1 != ch2) {
				equal = false;
				break;
			}
		} while (true);

		return equal;
	}

	private final Repository repository;

	private final AttributesCache cache;

	private final byte[] expectedDigest;

	private final PathDecoder pathDecoder;

	private final RepoCheck config;

	private LineEndingChecker(final Repository repository, final AttributesCache cache, final byte[] expectedDigest, final PathDecoder pathDecoder, final RepoCheck config) {
		this.repository = repository;
		this.cache = cache;
		this.expectedDigest = expectedDigest;
		this.pathDecoder = pathDecoder;
		this.config = config;
	}

	public boolean isUpToDate() {

		boolean upToDate = false;
		// Null when the checker was built by create, which leaves the result false.
		if (expectedDigest != null) {

			final DigestCollector digester = new DigestCollector();
			walkAttributes(repository, pathDecoder, digester);
			upToDate = Arrays.equals(expectedDigest, digester.getDigest());

		}

		return upToDate;
	}

	public Collection findDirty() throws AppException {

		final AttributesLoader loader = new AttributesLoader(repository);
		// The fresh cache reflects the current .gitattributes files, while the cache field holds
		// those seen at load.
		walkAttributes(repository, pathDecoder, loader);
		final AttributesCache current = loader.getCache();

		final Collection dirtyFiles = new ArrayList();
		// Requires a resolvable HEAD, since walkEntries resolves it first and throws otherwise.
		walkEntries(repository, current, cache, pathDecoder, config, new DirtyFileDetector(dirtyFiles));

		return dirtyFiles;
	}

	private static void walkAttributes(final Repository repository, final PathDecoder pathDecoder, final ContentVisitor visitor) {
		try {
		final TreeWalk tw = new TreeWalk(repository);
		try {
		final DirCache dc = new DirCache(repository.getIndexFile(), repository.getFS());
		dc.read();
		tw.addTree(new DirCacheIterator(dc));
		final PathSuffixFilter attrFilter = PathSuffixFilter.create(".gitattributes");
		tw.setFilter(attrFilter);
		tw.setRecursive(true);
		final MessageDigest digest = Constants.newMessageDigest();
		digest.reset();
		final File workTree = repository.getWorkTree();
		while (tw.next()) {
			final String path = pathDecoder.decode(tw.getRawPath());
			final File file = new File(workTree, path);
			byte[] content;
			// Working-tree content is preferred, so unstaged edits to an attributes file count;
			// the index blob is read only when the file is missing.
			if (file.exists()) {
				content = IO.readFully(file);
			} else {
				content = CommitBuilders.getBlobBytes(repository, BlobId.of(tw.getObjectId(0)));
			}
			// The visitor gets the directory that holds the attributes file, which is the key
			// AttributesCache looks up for files in that directory.
			visitor.accept(PathUtils.getParent(path), content);
		}
		} finally {
			tw.release();
		}
		} catch (final IOException ioe) {
			// IOExceptions are wrapped in AppException and rethrown without a throws clause.
			throw LineEndingChecker.<RuntimeException>sneakyThrow(AppException.wrap(ioe));
		}
	}

	private static BlobId walkEntries(final Repository repository, final AttributesCache attributes, final AttributesCache oldCache, final PathDecoder pathDecoder, final RepoCheck config, final EntryHandler handler) {
		try {
		final BlobId headTree = headTree(repository);

		final TreeWalk treeWalk = new TreeWalk(repository);
		try {
		final DirCache dircache = new DirCache(repository.getIndexFile(), repository.getFS());
		dircache.read();
		treeWalk.addTree(new DirCacheIterator(dircache));
		treeWalk.setRecursive(true);
		final CoreSettings coreSettings = repository.getConfig().get(CoreSettings.KEY);
		while (treeWalk.next()) {
			final String path = pathDecoder.decode(treeWalk.getRawPath());
			if (treeWalk.getFileMode(0).equals(FileMode.TREE)) {
				continue;
			}
			final ObjectId objectId = treeWalk.getObjectId(0);
			final AttributeCollector fileAttributes = attributes.getAttributes(path);
			if (oldCache != null) {
				final AttributeCollector oldAttributes = oldCache.getAttributes(path);
				// Entries whose text and eol values match in both caches are skipped because their
				// conversion is unchanged; with no old cache, every file entry reaches the
				// handler.
				if (ObjectUtil.equal(oldAttributes.getText(), fileAttributes.getText()) && ObjectUtil.equal(oldAttributes.getEol(), fileAttributes.getEol())) {
					continue;
				}
			}
			handler. handle(path, treeWalk.getFileMode(0), BlobId.of(objectId), repository, coreSettings, config, fileAttributes);
		}
		return headTree;
		} finally {
			treeWalk.release();
		}
		} catch (final IOException ioe) {
			throw LineEndingChecker.<RuntimeException>sneakyThrow(AppException.wrap(ioe));
		}
	}

	private static BlobId headTree(final Repository repository) {
		try {
		final ObjectId head = repository.resolve("HEAD");
		// A repository whose HEAD does not resolve fails here with an AppException.
		if (head == null) {
			throw LineEndingChecker.<RuntimeException>sneakyThrow(new AppException("Repository has no HEAD."));
		}
		final RevWalk revWalk = new RevWalk(repository);
		try {
			final RevCommit commit = CommitBuilders.parseCommit(revWalk, head);
			final BlobId tree = BlobId.of(commit.getTree().getId());
			return tree;
		} finally {
			revWalk.dispose();
		}
		} catch (final IOException ioe) {
			throw LineEndingChecker.<RuntimeException>sneakyThrow(AppException.wrap(ioe));
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked, so the given exception leaves as it is, whatever its type.
		throw (T) thrown;
	}

}
