/*
 * Base for a step run against a repository: end calls prepare, turns a null reporter into
 * FetchReporter.NONE, then runStep reopens the repository when needsRelease is set before calling
 * run.
 */
package app.rebase;

import app.svn.remote.GitConfigSource;

public abstract class BaseStep {
	protected final GitConfigSource repository;
	protected boolean needsRelease;

	protected abstract void run(FetchReporter progress);
	protected abstract void prepare();

	public BaseStep(GitConfigSource repository) {
		setNeedsRelease(true);
		// init runs before repository is assigned and before any subclass field initializer, so
		// overrides must not touch repository.
		init();
		this.repository = repository;
	}


	public void end(FetchReporter progress) {
		prepare();
		if (progress == null) {
			progress = FetchReporter.NONE;
		}
		runStep(progress);
	}

	/**
	 * The step's entry as its callers name it.
	 */
	public void execute(FetchReporter progress) {
		end(progress);
	}

	public void runStep(FetchReporter progress) {
		if (needsRelease) {
			repository.reopen();
		}
		run(progress);
	}

	protected void init() {
		// derived classes will set fields as required
	}

	public void setNeedsRelease(boolean needsRelease) {
		this.needsRelease = needsRelease;
	}

}
