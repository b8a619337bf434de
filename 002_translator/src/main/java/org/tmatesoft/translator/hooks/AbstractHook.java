/*
 * Base for hook commands that wrap a PreReceiveHook: the process config is read from that hook's
 * repository directory, and the log location is built from the config.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.config.LogLocation;
import org.tmatesoft.translator.config.LogLocationFactory;
import org.tmatesoft.translator.sync.ProcessConfig;

public abstract class AbstractHook extends DaemonCommand {
 
    protected AbstractHook(DaemonCommandContext ctx, PreReceiveHook hook) {
        super(ctx, hook);
    }

    @Override
    protected ProcessConfig createConfig() {
        // The cast holds because the constructor accepts only a PreReceiveHook.
        File repository = ((PreReceiveHook) getCommand()).getRepositoryDir();
        return ProcessConfig.forConfigFile(repository);
    }

    @Override
    protected LogLocation createLogLocation(ProcessConfig config) {
        return LogLocationFactory.create(config);     
    }
}
