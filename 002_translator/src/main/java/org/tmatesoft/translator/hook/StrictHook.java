package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.util.HookException;
import org.tmatesoft.translator.util.RepositoryState;

/**
 * <code>StrictHook</code> is a daemon-based hook
 * that fails when the daemon does not report a completed state.
 */
public abstract class StrictHook extends DaemonHook {
    protected StrictHook(DefaultProcessEnvironment environment, Command command) {
        super(environment, command);
    }

    @Override
    protected void applySettings(RepositoryState repositoryState) throws HookException {
        // Only a completed state passes; any other state throws with the repository path.
        if (!repositoryState.isCompleted()) {
            throw new HookException(getRepositoryPath(), repositoryState);
        }
    }
}
