/*
 * Immutable launch settings for the daemon, made from repository settings through
 * DaemonConfigBuilder. fromConfig copies each value from DaemonSettings into a builder. The
 * package-private constructor then reads the builder once, passing the pid file and JVM path
 * through null checks and freezing the JVM options. Callers read the values and use resolveAgainst
 * to locate the JVM executable.
 */
package org.tmatesoft.translator.hooks;

import org.tmatesoft.translator.util.Preconditions;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.config.DaemonSettings;
import org.tmatesoft.translator.config.RepositoryConfig;

public class DaemonConfig {

	private static final String NOVERIFY_OPTION = "-noverify";
	private static final String CLIENT_OPTION = "-client";
	private static final String HEADLESS_OPTION = "-Djava.awt.headless=true";

	/**
	 * Used only when DaemonSettings reports no custom options. Custom options replace these three
	 * entirely rather than being appended to them.
	 */
	private static final List DEFAULT_JVM_OPTIONS = Arrays.asList(NOVERIFY_OPTION, CLIENT_OPTION, HEADLESS_OPTION);

	public static DaemonConfig fromConfig(RepositoryConfig config) {
		DaemonSettings meta = DaemonSettings.fromConfig(config);

		DaemonConfigBuilder builder = new DaemonConfigBuilder();
		builder.setPort(meta.getPort());
		builder.setPidFile(meta.getPidFile());
		builder.setJvmPath(meta.getJvmPath());
		builder.setMaxConnections(meta.getMaxConnections());
		builder.setDaemonMode(meta.isDaemonMode());
		builder.setTimeout(meta.getTimeout());
		builder.setIdleTimeout(meta.getIdleTimeout());

		List list = meta.hasCustomJvmOptions() ? meta.getCustomJvmOptions() : DEFAULT_JVM_OPTIONS;
		for (Iterator options = list.iterator(); options.hasNext();) {
			builder.addJvmOption((String) options.next());
		}

		return builder.build();
	}

	private final File pidFile;
	private final String jvmPath;
	private final int port;
	private final int maxConnections;
	private final boolean daemonMode;
	private final List jvmOptions;
	private final long timeout;
	private final long idleTimeout;

	/**
	 * Pid file and JVM path pass through Preconditions.checkNotNull, and both start as null in
	 * DaemonConfigBuilder, so fromConfig relies on DaemonSettings supplying them. Timeouts, port
	 * and connection limit are copied with no range check.
	 */
	DaemonConfig(DaemonConfigBuilder daemon) {
		this.timeout = daemon.getTimeout();
		this.idleTimeout = daemon.getIdleTimeout();
		this.pidFile = resolvePidFile(daemon);
		this.jvmPath = resolveJvmPath(daemon);
		this.port = resolvePort(daemon);
		this.maxConnections = resolveMaxConnections(daemon);
		this.daemonMode = resolveDaemonMode(daemon);
		this.jvmOptions = resolveJvmOptions(daemon);
	}

	private File resolvePidFile(DaemonConfigBuilder daemon) {
		return Preconditions.checkNotNull(daemon.getPidFile());
	}

	private String resolveJvmPath(DaemonConfigBuilder daemon) {
		return Preconditions.checkNotNull(daemon.getJvmPath());
	}

	private int resolvePort(DaemonConfigBuilder daemon) {
		return daemon.getPort();
	}

	private int resolveMaxConnections(DaemonConfigBuilder daemon) {
		return daemon.getMaxConnections();
	}

	private boolean resolveDaemonMode(DaemonConfigBuilder daemon) {
		return daemon.isDaemonMode();
	}

	/**
	 * An empty builder list becomes the shared empty list. Otherwise the builder's own list is
	 * wrapped as a read-only view, so options added to the same builder after build still show up
	 * here.
	 */
	private List resolveJvmOptions(DaemonConfigBuilder daemon) {
		List jvmOptions = daemon.getJvmOptions();
		if (jvmOptions.isEmpty()) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(jvmOptions);
		}
	}

	public File getPidFile() {
		return pidFile;
	}

	public String getJvmPath() {
		return jvmPath;
	}

	/**
	 * Returns null when the path contains File.pathSeparatorChar, as a list of paths would. A
	 * relative path is resolved under location and an absolute one is returned as it is. For
	 * example, a jvmPath of bin/java with location /opt/app gives /opt/app/bin/java.
	 */
	public File resolveAgainst(File location) {
		if (jvmPath.indexOf(File.pathSeparatorChar) >= 0) {
			return null;
		}

		File jvmFile = new File(jvmPath);
		if (!jvmFile.isAbsolute()) {
			jvmFile = new File(location, jvmPath);
		}

		return jvmFile;
	}

	public int getPort() {
		return port;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public boolean isDaemonMode() {
		return daemonMode;
	}

	public List getJvmOptions() {
		return jvmOptions;
	}

	/**
	 * Milliseconds a hook waits for the daemon to start; zero or less for the hook's default.
	 */
	public int getTimeout() {
		return (int) timeout;
	}

	/**
	 * Milliseconds the daemon stays idle before it ends.
	 */
	public long getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Outside daemon mode a launch only tests that the daemon starts and reports what it printed.
	 */
	public boolean isLaunchTest() {
		return !daemonMode;
	}

}
