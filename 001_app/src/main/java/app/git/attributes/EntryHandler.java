package app.git.attributes;

import app.rebase.BlobId;
import app.rebase.RepoCheck;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.vcs.git.config.CoreSettings;

/** Callback for each index entry together with its attributes */
interface EntryHandler {

	/**
	 * Called for each non-tree index entry that was not skipped for unchanged text and eol
	 * attributes.
	 */
	void handle(String path, FileMode mode, BlobId blobId, Repository repository, CoreSettings coreConfig, RepoCheck config, AttributeCollector attributes);

}
