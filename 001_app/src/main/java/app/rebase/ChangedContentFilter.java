package app.rebase;

import app.svn.remote.Logger;

final class ChangedContentFilter implements AllowPolicy {
	public boolean allows(RefChange refChange) {
		// Exactly two entries are expected, with the old head at index 0 and the new head at index
		// 1.
		Logger.assertEquals(2, refChange.getEntryCount());
		SvnRepoContext oldHead = refChange.getEntry(0);
		SvnRepoContext newHead = refChange.getEntry(1);

		// A head missing on either side counts as a change without comparing anything else.
		if (oldHead.getHead() == null) {
			return true;
		}
		if (newHead.getHead() == null) {
			return true;
		}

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
