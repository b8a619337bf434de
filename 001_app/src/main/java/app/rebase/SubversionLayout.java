/*
 * Detects a trunk/branches/tags layout on a Subversion server and maps it to git ref bindings.
 * detect opens a UrlMapper connection and lists the given url. When that url holds no trunk
 * directory, it tries the parent, but only if the url ends in trunk. After that it tries the
 * grandparent, but only if the parent ends in branches or tags. The connection is closed
 * afterwards. The result always holds the given url with the default layout as its trunk location,
 * plus the first scanned location that had a trunk as the alternate, and a matched flag. Static
 * helpers classify AppException cause chains as authentication or permanent failures.
 */
package app.rebase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.svn.remote.BranchLayout;
import app.svn.remote.UrlMapper;
import app.errors.AppException;

public class SubversionLayout {
	/**
	 * Always the url passed to detect, with BranchLayout.DEFAULT; it is never null.
	 */
	private final RemoteContext trunkLocation;
	/**
	 * First scanned location that held a trunk directory, or null when none did.
	 */
	private final RemoteContext alternateLocation;
	/**
	 * True exactly when alternateLocation is set.
	 */
	private final boolean matchedLayout;

	public static SubversionLayout detect(LogRange parent, ConfigKeys config) {
		return discover(parent.getUrl(), parent.getRevision(), config);
	}

	/**
	 * Walks the whole cause chain; an SVNAuthenticationException at any depth makes the result
	 * true.
	 */
	public static boolean isAuthenticationFailure(AppException input) {
		for (Throwable t = input; t != null; t = t.getCause()) {
			if (t instanceof SVNAuthenticationException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first SVNException in the chain that has no cause of its own decides; SVNExceptions
	 * that wrap another cause are skipped. Its code counts as permanent unless it is
	 * XML_MALFORMED, FS_NOT_FOUND or RA_DAV_REQUEST_FAILED. A missing error message, or no such
	 * exception in the chain, counts as not permanent.
	 */
	public static boolean isPermanentFailure(AppException input) {
		for (Throwable t = input; t != null; t = t.getCause()) {
			if (!(t instanceof SVNException)) {
				continue;
			}
			if (t.getCause() != null) {
				continue;
			}
			final SVNException se = (SVNException)t;
			SVNErrorMessage err = se.getErrorMessage();
			if (err == null)
				return false;
			SVNErrorCode code = err.getErrorCode();
			return code != SVNErrorCode.XML_MALFORMED
					&& code != SVNErrorCode.FS_NOT_FOUND
					&& code != SVNErrorCode.RA_DAV_REQUEST_FAILED;
		}

		return false;
	}

	/**
	 * Case-insensitive, so Trunk and TRUNK also match; the branches and tags checks work the same
	 * way.
	 */
	public static boolean isTrunkName(String name) {
		return "trunk".equalsIgnoreCase(name);
	}

	public static boolean isBranchesName(String name) {
		return "branches".equalsIgnoreCase(name);
	}

	public static boolean isTagsName(String name) {
		return "tags".equalsIgnoreCase(name);
	}

	private SubversionLayout(final RemoteContext trunk,
			final RemoteContext alternate,
			final boolean recognizedLayout) {
		this.trunkLocation = trunk;
		this.alternateLocation = alternate;
		this.matchedLayout = recognizedLayout;
	}

	public LogRange getTrunkUrl() {
		return this.trunkLocation.getRepository();
	}

	public BranchLayout getTrunkLayout() {
		return this.trunkLocation.getRefs();
	}

	public RemoteContext getTrunkLocation() {
		return this.trunkLocation;
	}

	/**
	 * Null when no layout was found; the same holds for getAlternateLayout.
	 */
	public LogRange getAlternateUrl() {
		return this.alternateLocation == null ? null
				: this.alternateLocation.getRepository();
	}

	public BranchLayout getAlternateLayout() {
		return this.alternateLocation == null ? null
				: this.alternateLocation.getRefs();
	}

	public RemoteContext getAlternateLocation() {
		return this.alternateLocation;
	}

	public boolean isMatched() {
		return this.matchedLayout;
	}

	private static SubversionLayout discover(RemoteUrl baseUrl, long startRevision,
			ConfigKeys config) {
		final UrlMapper connector = UrlMapper.create(config);
		try {
			return discoverWith(baseUrl, startRevision, connector);
		} finally {
			// Closed in finally, so the connection is released even when listing throws.
			connector.close();
		}
	}

	// Looks for a trunk/branches/tags layout at the url itself, then at its parent
	// (if the url is a trunk) and grandparent (if the parent is branches or tags).
	private static SubversionLayout discoverWith(final RemoteUrl baseUrl,
			final long startRevision,
			final UrlMapper connector) {
		// Built before any scanning, so every result, matched or not, carries the input url with
		// the default layout.
		final RemoteContext refLocation = new RemoteContext(baseUrl, BranchLayout.DEFAULT,
				baseUrl);

		// An empty path lists the url's own directory at startRevision.
		final RemoteContext trunkLocation = scanLayout(baseUrl,
				"", startRevision, baseUrl, connector);

		if (trunkLocation != null) {
			return new SubversionLayout(refLocation, trunkLocation, true);
		}

		final RemoteUrl parentUrl = baseUrl.getParent();
		if (parentUrl == null) {
			// A url with no parent ends the search unmatched.
			return noLayout(refLocation);
		}

		// The scanned location keeps baseUrl as its repository url, even though the layout is read
		// from the parent.
		final RemoteContext alternateLocation = isTrunkUrl(baseUrl)
				? scanLayout(parentUrl, "", startRevision, baseUrl,
						connector)
				: null;

		if (alternateLocation != null) {
			return new SubversionLayout(refLocation, alternateLocation, true);
		}

		final RemoteUrl grandParentUrl = parentUrl.getParent();
		if (grandParentUrl == null) {
			return noLayout(refLocation);
		}

		// Reached even when baseUrl is not a trunk. For example, for .../proj/branches/feature the
		// parent ends in branches, so .../proj is scanned.
		final RemoteContext greatAuntLocation = isBranchesOrTagsUrl(parentUrl)
				? scanLayout(grandParentUrl, "", startRevision,
						baseUrl, connector)
				: null;

		if (greatAuntLocation != null) {
			return new SubversionLayout(refLocation, greatAuntLocation,
					true);
		}

		return noLayout(refLocation);
	}

	private static SubversionLayout noLayout(final RemoteContext refLocation) {
		return new SubversionLayout(refLocation, null, false);
	}

	private static RemoteContext scanLayout(final RemoteUrl refs,
			final String path,
			final long baseRevision,
			final RemoteUrl repositoryUrl,
			final UrlMapper connect) {
		// Each directory entry named trunk, tags or branches in any case records its actual name.
		// A later entry of the same kind overwrites an earlier one, and non-directories are
		// ignored.
		final List remoteDirectoryLayout = listDirectory(refs, path,
				baseRevision, connect);
		String trunkName = null;
		String tagsName = null;
		String branchesName = null;
		for (final Iterator cusor = remoteDirectoryLayout.iterator(); cusor.hasNext();) {
			final SVNDirEntry entry = (SVNDirEntry)cusor.next();
			if (isTrunkEntry(entry)) {
				trunkName = entry.getName();
			} else if (isTagEntry(entry)) {
				tagsName = entry.getName();
			} else if (isBranchEntry(entry)) {
				branchesName = entry.getName();
			}
		}

		// Without trunk the location is rejected, even if branches or tags exist.
		if (trunkName == null) {
			return null;
		}

		// Missing tags or branches fall back to lowercase defaults, so a trunk alone still yields
		// all three bindings.
		if (tagsName == null) {
			tagsName = "tags";
		}

		if (branchesName == null) {
			branchesName = "branches";
		}

		final Change trunkBinding = new Change(
				trunkName + ":"
						+ "refs/remotes/svn/"
						+ trunkName);
		final Change branchesBinding = new Change(branchesName
				+ "/*:"
				+ "refs/remotes/svn/"
				+ "branches/*");
		final Change tagsBinding = new Change(
				tagsName + "/*:"
						+ "refs/remote-tags/svn/"
						+ "tags/*");
		final BranchLayout refLocations = new BranchLayout(trunkBinding, branchesBinding,
				tagsBinding);

		return new RemoteContext(refs, refLocations, repositoryUrl);
	}

	@SneakyThrows
	private static List listDirectory(final RemoteUrl baseUrl, final String path, final long startRevision,
			final UrlMapper connect) {
		final List entries = new ArrayList();
		final SVNRepository repo = connect.open(baseUrl, true);
		try {
			// getDir fills entries with the children at startRevision. A path that is not a
			// directory throws ServerSideFileException, and SVN errors are wrapped in
			// AppException.
			final SVNDirEntry dirInfo = repo.getDir(path, startRevision,
					false, entries);
			if (dirInfo.getKind() != SVNNodeKind.DIR) {
				throw new ServerSideFileException(baseUrl.getUrlString());
			}
		} catch (final SVNException e) {
			throw AppException.wrap(e);
		}
		return entries;
	}

	private static boolean isTrunkUrl(final RemoteUrl url) {
		// Only the last path segment is tested; for example, /repo/proj/trunk is a trunk url and
		// /repo/trunk/sub is not.
		String name = SVNPathUtil.tail(url.getSvnUrl()
				.getPath());
		return isTrunkName(name);
	}

	private static boolean isBranchesOrTagsUrl(final RemoteUrl url) {
		String name = url.getSvnUrl()
				.getPath();
		// A null removeTail result returns false. Otherwise the last segment is tested, so
		// /repo/proj/tags passes and /repo/tags/x does not.
		String test = SVNPathUtil.removeTail(name);
		if (test == null) {
			return false;
		}
		test = SVNPathUtil.tail(name);
		return isBranchesName(test) || isTagsName(test);
	}

	private static boolean isTrunkEntry(final SVNDirEntry entry) {
		String name = entry.getName();
		return isDirectoryEntry(entry) && isTrunkName(name);
	}

	private static boolean isBranchEntry(final SVNDirEntry entry) {
		String name = entry.getName();
		return isDirectoryEntry(entry) && isBranchesName(name);
	}

	private static boolean isTagEntry(final SVNDirEntry entry) {
		String name = entry.getName();
		return isDirectoryEntry(entry) && isTagsName(name);
	}

	private static boolean isDirectoryEntry(final SVNDirEntry entry) {
		// Only directories count; a file named trunk is ignored.
		return entry.getKind() == SVNNodeKind.DIR;
	}
}
