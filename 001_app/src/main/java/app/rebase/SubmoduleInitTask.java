/*
 * A step that checks submodule status and re-initializes svn submodules whose status is
 * URL_MISMATCH or NO_HEAD. run builds an SvnSubmoduleStatus with status checking on and a
 * GitSectionReader listener that holds this task, limits it to one submodule path when one is set,
 * and calls end. initializeSubmodule leaves OK entries alone and only logs a submodule whose git
 * dir is missing. For an existing git dir, it reads the dir's single remote and moves the dir
 * aside under a name ending in ~. It then recreates the dir and runs a CommandConfigurator in
 * reinitialize mode, using the old format options and snapshot flag.
 */
package app.rebase;

import app.svn.remote.GitDir;
import app.svn.remote.IoUtil;
import app.svn.remote.Logger;
import app.svn.remote.RemoteConfig;
import app.svn.remote.SubmoduleEntry;
import app.svn.remote.GitConfigSource;
import app.errors.AppException;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;

public class SubmoduleInitTask extends BaseStep {

	/**
	 * Null means run sets no path on the status run.
	 */
	private String submodulePath = null;

	public SubmoduleInitTask(GitConfigSource repository) {
		super(repository);
	}

	protected void run(final FetchReporter monitor) {
		SvnSubmoduleStatus status = new SvnSubmoduleStatus(
				repository);
		if (submodulePath != null) {
			status.setSubmodulePath(submodulePath);
		}
		GitDir layoutDirs = repository.getGitDir();
		status.setCheckStatus(true);
		status.setListener(
				new GitSectionReader(this, monitor, layoutDirs));
		status.end(monitor);
	}

	@Override
	protected void prepare() {
	}

	public void setSubmodulePath(String submodulePath) {
		this.submodulePath = submodulePath;
	}

	@SneakyThrows
	final void initializeSubmodule(SubmoduleStatusEntry e, SubmoduleEntry m,
			FetchReporter reporter, GitDir layoutDirs, RemoteUrl refsUrl) {
		Logger.assertNotNull(e);
		BranchStatus s = e.getStatus();
		if (s == BranchStatus.OK) {
			return;
		}
		// Any status other than OK, URL_MISMATCH and NO_HEAD aborts.
		if (s != BranchStatus.URL_MISMATCH
				&& s != BranchStatus.NO_HEAD) {
			throw new AppException("Cannot re-initialize svn submodule \""
					+ m.getName() + "\": invalid status");
		}
		// A null resolved url is rejected before anything on disk is touched.
		if (refsUrl == null) {
			throw new AppException(
					"Cannot re-initialize svn submodule \""
							+ m.getName()
							+ "\": cannot resolve its url "
							+ m.getUrl());
		}
		// The submodule's git dir is located by encoding its path with the parent repository's
		// path encoder.
		File submoduleGitDir = layoutDirs.resolve(
				repository.getPathEncoder()
						.encode(m.getPath()));
		// A missing git dir is only logged; nothing is initialized in that case.
		if (submoduleGitDir == null || !submoduleGitDir.exists()) {
			Logger.get()
					.debug("Submodule for " + m.getPath()
							+ " does not yet exist.");
		} else {
			RemoteUrl location;
			boolean clean;
			SvnOptions currentConfig;
			GitConfigSource repo = GitConfigSource.open(
					submoduleGitDir, null,
					this.repository.getRepoSettings());
			try {
				Collection refsConfig = repo.getRemoteRegistry()
						.getRemotes();
				// Exactly one remote is required; zero or several remotes abort.
				if (refsConfig.size() != 1) {
					throw new AppException(
							"Can't determine repository configuration for submodule "
									+ m.getName()
									+ ".");
				}
				RemoteConfig config = (RemoteConfig)refsConfig
						.iterator()
						.next();

				location = RemoteUrl.match(
						config.getBaseUrl(), refsUrl,
						config.getUrl());
				// A null match aborts before the rename, so the old git dir stays in place.
				if (location == null) {
					throw new AppException(
							"No match found between current URL and registered URL for submodule "
									+ m.getName()
									+ ". Please get rid of the submodule manually, then re-initialize it.");
				}
				// The format options and snapshot flag are read while the repository is open, so
				// the rebuilt repository can reuse them.
				currentConfig = repo.getFormatOptions();
				clean = repo.isSnapshot(
						config.getRemoteName());
			} finally {
				// Closed in finally, so a failed lookup still releases the repository.
				repo.close();
			}
			// The old git dir is kept beside the new one with a ~ suffix; for example, /x/sub
			// becomes /x/sub~.
			File backupDir = new File(submoduleGitDir.getAbsolutePath() + "~");
			// A false result aborts before the directory is recreated.
			if (!IoUtil.rename(submoduleGitDir, backupDir, 100)) {
				throw new AppException("Could not rename "
						+ submoduleGitDir
						+ " to temporary file " + backupDir);
			}
			// Same path, now empty after the rename, opened as a fresh repository.
			IoUtil.mkdirs(submoduleGitDir);
			repo = GitConfigSource.open(submoduleGitDir, null,
					this.repository.getRepoSettings());
			try {
				CommandConfigurator configurator = new CommandConfigurator(
						repo, location, m.getBranch(),
						m.getRevision(), currentConfig);
				configurator.setClean(clean);
				// The original url is recorded only when the matched location differs from the
				// resolved url; when they are equal, null is passed.
				configurator.setOriginalUrl(location.equals(refsUrl)
						? null
						: refsUrl);
				configurator.setReinitialize(true);

				configurator.run(reporter);
			} finally {
				repo.close();
			}
		}
	}
}
