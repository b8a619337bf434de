package org.tmatesoft.translator.hook;

import java.util.List;

import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.sync.GitLocation;
import org.tmatesoft.translator.util.HookException;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * <code>StdinHook</code> is a daemon-based hook that reads reference updates
 * from standard input and fails when the daemon reports a state that is not ok.
 *
 * @see RepositoryState
 */
public abstract class StdinHook extends DaemonHook {
    /**
     * Null until the first getRefUpdates call.
     */
    private List cachedInput;

    protected StdinHook(DefaultProcessEnvironment environment, HookContext hookArgs) {
        super(environment, hookArgs);
        this.cachedInput = null;
    }

    @Override
    protected ProcessConfig createConfig() {
        return GitLocation.create(((HookContext) getHookArgs()).getRepository(), getLauncher()).getSvnConfig();
    }

    @Override
    protected LogLocation createLogLocation(ProcessConfig config) {
        return LogLocationFactory.create(config);
    }

    @Override
    protected void applySettings(RepositoryState repositoryState) throws HookException {
        // Any state that is not ok aborts the hook with the repository path.
        if (!repositoryState.isOk()) {
            throw new HookException(getRepositoryPath(), repositoryState);
        }
    }

    @Override
    protected int getResultCode() {
        // Failure is signalled by the exception from applySettings, not by this code.
        return 0;
    }

    // Reads the updates from standard input once and caches them.
    protected List getRefUpdates() throws TranslatorException {
        // Standard input can be consumed only once, so later calls must return this cached list.
        if (cachedInput == null) {
            this.cachedInput = RefUpdate.parseStream(System.in);
        }
        return this.cachedInput;
    }
}
