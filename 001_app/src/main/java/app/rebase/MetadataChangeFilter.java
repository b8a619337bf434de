package app.rebase;

import app.svn.remote.Logger;

final class MetadataChangeFilter implements AllowPolicy {
	public boolean allows(RefChange refChange) {
		Logger.assertEquals(2, refChange.getEntryCount());
		SvnRepoContext oldHead = refChange.getEntry(0);
		SvnRepoContext newHead = refChange.getEntry(1);

		// Unlike ChangedContentFilter, a null head gets no special case here; a differing kind,
		// mode, bare or dirty flag allows the change.
		return oldHead.getConfig()
				.getKind() != newHead.getConfig()
						.getKind()
				|| oldHead.getConfig()
						.getMode() != newHead.getConfig()
								.getMode()
				|| oldHead.isBare() != newHead.isBare()
				|| oldHead.isDirty() != newHead.isDirty()
				|| !java.util.Objects.equals(oldHead.getHead(), newHead.getHead());
	}

	public boolean denies(RefChange refChange) {
		return true;
	}
}
