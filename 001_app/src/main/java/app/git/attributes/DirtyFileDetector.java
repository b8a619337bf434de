/*
 * Decides, for each index entry handed to it, whether the working file must be reported as dirty
 * because of line-ending conversion. An entry is examined further only when the working file and
 * the blob are equal after both are normalized to LF. The blob is then opened again with the
 * conversion that its text and eol attributes, core.eol or autocrlf call for. If that converted
 * stream differs byte for byte from the file, the file goes to a FileCollector, which adds it to
 * the caller's collection. The autocrlf choice is resolved once and kept on the instance.
 */
package app.git.attributes;

import app.rebase.BlobId;
import app.rebase.ConfigKeys;
import app.rebase.RepoCheck;
import app.svn.remote.CommitBuilders;
import app.svn.remote.IoUtil;
import app.svn.remote.GitConfigSource;
import app.svn.remote.eol.LineEnding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.vcs.git.attributes.AttributeValue;
import org.vcs.git.config.CoreSettings;

class DirtyFileDetector implements EntryHandler {

	private final ModifiedFileHandler handler;

	/**
	 * Null until getAutoCrlf first runs; after that it is reused for every later entry.
	 */
	private CoreConfig.AutoCRLF autocrlf;

	public DirtyFileDetector(final Collection dirtyFiles) {
		this.handler = new FileCollector(dirtyFiles);
	}

	public void handle(final String path, final FileMode mode, final BlobId blobId, final Repository repository, final CoreSettings coreConfig, final RepoCheck config, final AttributeCollector attributes) {
		handleFile(path, mode, blobId, repository, coreConfig, config, handler, attributes);
	}

	private void handleFile(final String path, final FileMode mode, final BlobId objectId, final Repository repository, final CoreSettings coreConfig, final RepoCheck config, final ModifiedFileHandler handler, final AttributeCollector attributes) {
		try {
			final File file = new File(repository.getWorkTree(), path);
			// Entries with no file on disk, or with a directory at that path, are not reported.
			if (!file.exists()) {
				return;
			}
			if (!file.isFile()) return;
			// Only regular and executable files are compared; other modes, such as symlinks and
			// gitlinks, pass without a report.
			if (mode.equals(FileMode.EXECUTABLE_FILE) || mode.equals(FileMode.REGULAR_FILE)) {
				final InputStream blob = CommitBuilders.openBlobStream(repository, objectId);
				try {
					// Files whose content differs beyond line endings give false here and are not
					// checked further.
					final boolean equal = LineEndingChecker.equalsIgnoringEol(file, blob);
					if (equal) {
						checkContent(repository, coreConfig, config, file, handler, attributes, objectId);
					}
				} finally {
					blob.close();
				}
			}
		} catch (final IOException ioe) {
			// The raw IOException leaves handle unchecked.
			throw DirtyFileDetector.<RuntimeException>sneakyThrow(ioe);
		}
	}

	private void checkContent(final Repository repository, final CoreSettings coreConfig, final RepoCheck config, final File file, final ModifiedFileHandler handler, final AttributeCollector attributes, final BlobId objectId) throws IOException {
		BufferedInputStream bis1 = null;
		InputStream bis2 = null;
		boolean equal = file.exists() && file.isFile();
		if (equal) {
			try {
				bis1 = new BufferedInputStream(new FileInputStream(file));
				bis2 = openFilteredBlob(repository, coreConfig, config, attributes, objectId);
				// For a blob "a\nb\n" with text set and no eol setting anywhere, the blob stays
				// LF, so a working file "a\r\nb\r\n" differs and is reported; with eol=crlf both
				// streams match.
				equal = LineEndingChecker.streamsEqual(bis1, bis2);
			} finally {
				// Both streams are closed even when the comparison throws.
				IoUtil.closeQuietly(bis1);
				IoUtil.closeQuietly(bis2);
			}
		}
		if(!equal) {
			handler.handle(repository, coreConfig, config, file, attributes, objectId);
		}
	}

	private InputStream openFilteredBlob(final Repository repository, final CoreSettings coreConfig, final RepoCheck config, final AttributeCollector attributes, final BlobId objectId) {
		InputStream ret = openBlobWithAttrs(repository, objectId, coreConfig, config, attributes);
		return ret;
	}

	private InputStream openBlobWithAttrs(final Repository repository, final BlobId blobId, final CoreSettings coreConfig, final RepoCheck config, final AttributeCollector attributes) {
		InputStream ret = openBlobForEol(repository, blobId, attributes.getEol(), attributes.getText(), coreConfig, config);
		return ret;
	}

	private InputStream openBlobForEol(final Repository repository, final BlobId blobId, final AttributeValue eolAttribute, final AttributeValue textAttribute, final CoreSettings coreConfig, final RepoCheck config) {
		InputStream ret = null;
		// SET and UNSET are compared by identity, while "auto" is matched with equals against a
		// newly built value.
		if (textAttribute == AttributeValue.SET) {
			ret = openBlobWithEol(repository, blobId, eolAttribute, coreConfig);
		} else if (textAttribute == AttributeValue.UNSET) {
			ret = openBlob(repository, blobId);
		} else if (AttributeValue.of("auto").equals(textAttribute)) {
			// With text=auto, binary blobs are compared as stored and only text blobs are
			// converted.
			if (CommitBuilders.isBinaryBlob(repository, blobId)) {
				ret = openBlob(repository, blobId);
			} else {
				ret = openBlobWithEol(repository, blobId, eolAttribute, coreConfig);
			}
		} else {
			// No attr for git-text, apply autocrlf:
			final CoreConfig.AutoCRLF autocrlf = getAutoCrlf(repository, coreConfig, config);
			// INPUT is treated like FALSE, so the blob is compared as stored; any other value
			// converts the blob to CRLF.
			if (autocrlf == CoreConfig.AutoCRLF.FALSE || autocrlf == CoreConfig.AutoCRLF.INPUT) {
				ret = openBlob(repository, blobId);
			} else {
				ret = wrapEol(openBlob(repository, blobId), LineEnding.CRLF);
			}
		}
		return ret;
	}

	private CoreConfig.AutoCRLF getAutoCrlf(final Repository repository, final CoreSettings coreConfig, final RepoCheck config) {
		// Asked once per detector, so a walk opens the repository once and closes it again.
		if (autocrlf != null) {
			return autocrlf;
		}
		// With a RepoCheck, autocrlf is TRUE when the check allows core.autocrlf for the opened
		// config and FALSE otherwise, so INPUT never comes from this branch; without a RepoCheck,
		// the repository's core settings decide.
		if (config != null) {
			final GitConfigSource opened = GitConfigSource.open(repository.getWorkTree(), ConfigKeys.DEFAULT, config);
			try {
				boolean allowed = config.isAllowed(opened, "core", "autocrlf");
				autocrlf = allowed ? CoreConfig.AutoCRLF.TRUE : CoreConfig.AutoCRLF.FALSE;
			} finally {
				opened.close();
			}
		} else {
			autocrlf = coreConfig.getAutoCrlf();
		}
		return autocrlf;
	}

	private static InputStream openBlobWithEol(final Repository repository, final BlobId blobId, final AttributeValue eolAttribute, final CoreSettings coreConfig) {
		// Precedence is the eol attribute first, then core.eol, then LF.
		LineEnding eol = eolFromAttribute(eolAttribute);
		if (eol == null) {
			eol = parseEol(coreConfig.getEol());
		}
		if (eol == null) {
			eol = LineEnding.LF;
		}
		return wrapEol(CommitBuilders.openBlobStream(repository, blobId), eol);
	}

	private static InputStream openBlob(final Repository repository, final BlobId blobId) {
		return CommitBuilders.openBlobStream(repository, blobId);
	}

	private static InputStream wrapEol(final InputStream in, final LineEnding eol) {
		return new EolConvertingStream(in, eol);
	}

	private static LineEnding parseEol(final String value) {
		return LineEnding.forValue(value == null ? null : AttributeValue.of(value));
	}

	private static LineEnding eolFromAttribute(final AttributeValue eolValue) {
		LineEnding ret = null;
		// Null and UNSET give null, so the caller falls back to core.eol; SET means LF; other
		// values go through LineEnding.forValue.
		if (eolValue != null && eolValue != AttributeValue.UNSET) {
			if (eolValue == AttributeValue.SET) {
				ret = LineEnding.LF;
			} else {
				ret = LineEnding.forValue(eolValue);
			}
		}
		return ret;
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The type parameter is inferred as RuntimeException at call sites, so a checked exception
		// escapes without a throws clause; the return type only lets callers write throw.
		throw (T) thrown;
	}

}
