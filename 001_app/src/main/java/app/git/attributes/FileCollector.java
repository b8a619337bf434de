/*
 * Records each file reported as modified by adding it to the collection the caller supplied; the
 * other arguments are ignored.
 */
package app.git.attributes;

import app.rebase.BlobId;
import app.rebase.RepoCheck;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;
import org.vcs.git.config.CoreSettings;

class FileCollector implements ModifiedFileHandler {

	private final Collection files;

	public FileCollector(final Collection files) {
		this.files = files;
	}

	public void handle(final Repository repository, final CoreSettings coreConfig, final RepoCheck config, final File file, final AttributeCollector attributes, final BlobId objectId) {
		files.add(file);
	}

}
