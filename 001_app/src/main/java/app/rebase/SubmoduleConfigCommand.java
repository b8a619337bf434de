/*
 * Combines two steps behind one command: a CommandConfigurator built from the repository, remote
 * URL, branch layout, scm type and svn options, and a TimeoutConfigurator built from the
 * repository, scm type and change callback. prepare and run call the configurator before the
 * updater, passing the same reporter to both runs. Each setter forwards to exactly one of the two,
 * so an option lands in the step that owns it.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;
import app.svn.remote.BranchLayout;

public class SubmoduleConfigCommand extends BaseStep {

    private final CommandConfigurator configurator;
    private final TimeoutConfigurator updater;

    public SubmoduleConfigCommand(GitConfigSource repository, RemoteUrl remoteUrl, BranchLayout svnLocation, ScmType scm, RefChangeCallback refChangeCallback, SvnOptions svnOptions) {
        super(repository);
        this.configurator = new CommandConfigurator(repository, remoteUrl, svnLocation, scm, svnOptions);
        this.updater = new TimeoutConfigurator(repository, scm, refChangeCallback);
    }

    @Override
    public void run(FetchReporter reporter) {
        // The order is fixed here, so the updater's step always starts after the configurator's
        // step has returned.
        configurator.runStep(reporter);
        updater.runStep(reporter);
    }

    @Override
    protected void prepare() {
        configurator.prepare();
        updater.prepare();
    }

    /**
     * The timeout in seconds and the one in milliseconds from setTimeoutMillis both go to the
     * updater, which decides how they combine.
     */
    public void setTimeout(long timeoutSeconds) {
        this.updater.setTimeout(timeoutSeconds);
    }

    public void setCallback(UpdateListener callback) {
        this.updater.setCallback(callback);
    }

    /**
     * allowUpdate, allowRemove, remote URL, path, dry run, forced, name, depth and retries all go
     * to the configurator.
     */
    public void setAllowUpdate(boolean allowUpdate) {
        this.configurator.setAllowUpdate(allowUpdate);
    }

    public void setAllowRemove(boolean allowRemove) {
        this.configurator.setAllowRemove(allowRemove);
    }

    /**
     * verbose, quiet, lenient, fetchOnly and cleanup go to the updater, like the timeouts and the
     * callback.
     */
    public void setVerbose(boolean verbose) {
        this.updater.setVerbose(verbose);
    }

    public void setRemoteUrl(RemoteUrl remoteUrl) {
        this.configurator.setRemoteUrl(remoteUrl);
    }

    public void setPath(String path) {
        this.configurator.setPath(path);
    }

    public void setDryRun(boolean dryRun) {
        this.configurator.setDryRun(dryRun);
    }

    public void setForced(boolean forced) {
        this.configurator.setForced(forced);
    }

    public void setName(String name) {
        this.configurator.setName(name);
    }

    public void setDepth(int depth) {
        this.configurator.setDepth(depth);
    }

    public void setRetries(int retries) {
        this.configurator.setRetries(retries);
    }

    public void setQuiet(boolean quiet) {
        this.updater.setQuiet(quiet);
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.updater.setTimeoutMillis(timeoutMillis);
    }

    public void setLenient(boolean lenient) {
        this.updater.setLenient(lenient);
    }

    public void setFetchOnly(boolean fetchOnly) {
        this.updater.setFetchOnly(fetchOnly);
    }

    public void setCleanup(boolean cleanup) {
        this.updater.setCleanup(cleanup);
    }

}
