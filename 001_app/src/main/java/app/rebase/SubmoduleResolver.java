/*
 * Hook that resolves a submodule from its status entry, submodule entry and parent url; DEFAULT is
 * a NullHandler.
 */
package app.rebase;

import app.svn.remote.SubmoduleEntry;

public interface SubmoduleResolver {
	public static final SubmoduleResolver DEFAULT = new NullHandler();

	public void resolveSubmodule(SubmoduleStatusEntry e, SubmoduleEntry m, RemoteUrl parentUrl);
}
