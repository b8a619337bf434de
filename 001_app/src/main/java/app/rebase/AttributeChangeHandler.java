/*
 * Handles ref changes that touch a .gitattributes or .gitignore entry, but only when the matching
 * format option is enabled. For such a change it reads the old and new blob of the entry and
 * parses each one. It then passes both parsed forms, with the listener and target id, to
 * AttributeDispatcher.notifyChange. The change is read as two entries: previous at index 0 and
 * current at index 1. A side with no head is passed on as null. All work happens in onBegin; onEnd
 * does nothing.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;
import app.svn.remote.config.attributes.AttributeFiles;
import app.svn.remote.config.attributes.AttributeKind;
import app.svn.remote.config.attributes.AttributesFile;
import app.svn.remote.config.attributes.IgnoreFile;

final class AttributeChangeHandler implements RefChangeListener {
	final GitConfigSource repository;
	final ResultCallback listener;
	final BlobId targetId;

	AttributeChangeHandler(final GitConfigSource repository,
			final ResultCallback appCallBack, final BlobId targetId) {
		this.repository = repository;
		this.listener = appCallBack;
		this.targetId = targetId;
	}

	public void onBegin(RefChange refChange) {
		SvnRepoContext previousStep = refChange.getEntry(0);
		SvnRepoContext currentStep = refChange.getEntry(1);
		final String fileName;
		// The name comes from the current entry when the previous one is dirty, and from the
		// previous entry otherwise; the path given to the parsers below comes from the change
		// itself, not from this name.
		if (previousStep.isDirty()) {
			fileName = currentStep.getPath();
		} else {
			fileName = previousStep.getPath();
		}
		// Exact, case-sensitive match. The .gitignore branch is tried whenever this one fails,
		// whether on the name or because attributes are disabled.
		if (".gitattributes".equals(fileName)
				&& this.repository.getFormatOptions()
						.isGitAttributesEnabled()) {

			final BlobId previousCommitId = previousStep.getHead();
			final BlobId currentCommitId = currentStep.getHead();

			AttributesFile previousAttributes = null;
			// A null previous head skips the read, so previousAttributes reaches the dispatcher as
			// null.
			if (previousCommitId != null) {
				String attributesPath = refChange.getPath();
				byte[] previousData = this.repository.readBlobBytes(previousCommitId);
				previousAttributes = AttributeFiles.parseAttributes(attributesPath,
						previousData, this.repository.getPathEncoder());
			}

			AttributesFile currentAttributes = null;
			// Same rule for the new side: a null head leaves currentAttributes null.
			if (currentCommitId != null) {
				String attributesPath = refChange.getPath();
				byte[] currentData = this.repository.readBlobBytes(currentCommitId);
				currentAttributes = AttributeFiles.parseAttributes(
						attributesPath, currentData,
						this.repository.getPathEncoder());
			}
			AttributeDispatcher.notifyChange(AttributeKind.GIT_ATTRIBUTES,
					previousAttributes, currentAttributes, this.listener,
					this.targetId);
		} else if (".gitignore".equals(fileName)
				&& this.repository.getFormatOptions()
						.isGitIgnoreEnabled()) {
			final BlobId previousCommitId = previousStep.getHead();
			final BlobId currentCommitId = currentStep.getHead();
			IgnoreFile previousIgnore = null;
			// Ignore files follow the same pattern: each side is read and parsed only when its
			// head is non-null.
			if (previousCommitId != null) {
				final String ignorePath = refChange.getPath();
				final byte[] previousData = this.repository.readBlobBytes(previousCommitId);
				previousIgnore = AttributeFiles.parseIgnore(ignorePath,
						previousData, this.repository.getPathEncoder());
			}

			IgnoreFile currentIgnore = null;
			if (currentCommitId != null) {
				String ignorePath = refChange.getPath();
				byte[] currentData = this.repository.readBlobBytes(currentCommitId);
				currentIgnore = AttributeFiles.parseIgnore(
						ignorePath, currentData,
						this.repository.getPathEncoder());
			}

			AttributeDispatcher.notifyChange(AttributeKind.GIT_IGNORE,
					previousIgnore, currentIgnore, this.listener,
					this.targetId);
		}
	}

	/**
	 * Nothing happens at the end of a change.
	 */
	public void onEnd(RefChange refChange) {

	}
}
