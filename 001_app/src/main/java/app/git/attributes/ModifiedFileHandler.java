package app.git.attributes;

import app.rebase.BlobId;
import app.rebase.RepoCheck;

import java.io.File;

import org.eclipse.jgit.lib.Repository;
import org.vcs.git.config.CoreSettings;

/** Callback for files whose content differs from the converted blob. */
interface ModifiedFileHandler {

	/**
	 * Called with the working-tree file when its bytes differ from the blob as it would be checked
	 * out under the current attributes.
	 */
	void handle(Repository repository, CoreSettings coreConfig, RepoCheck repoCheck, File file, AttributeCollector attributes, BlobId expectedId);

}
