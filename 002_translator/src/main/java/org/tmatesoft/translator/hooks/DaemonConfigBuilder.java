/*
 * Mutable holder that collects daemon settings one setter at a time until build turns them into a
 * DaemonConfig.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DaemonConfigBuilder {

	/**
	 * pidFile and jvmPath start as null and must be set before build, because the DaemonConfig
	 * constructor passes both through Preconditions.checkNotNull.
	 */
	private File pidFile = null;
	private String jvmPath = null;
	private int port = 0;
	/**
	 * Stays 5 if setMaxConnections is never called; port and both timeouts default to 0.
	 */
	private int maxConnections = 5;
	private boolean daemonMode = false;
	private long timeout = 0;
	private long idleTimeout = 0;

	private final List jvmOptions = new ArrayList();

	public File getPidFile() {
		return pidFile;
	}

	public void setPidFile(File pidFile) {
		this.pidFile = pidFile;
	}

	public String getJvmPath() {
		return jvmPath;
	}

	public void setJvmPath(String jvmPath) {
		this.jvmPath = jvmPath;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void addJvmOption(String value) {
		jvmOptions.add(value);
	}

	/**
	 * Returns the live list, not a copy, and DaemonConfig wraps this same list.
	 */
	public List getJvmOptions() {
		return jvmOptions;
	}

	public DaemonConfig build() {
		return new DaemonConfig(this);
	}

	public boolean isDaemonMode() {
		return daemonMode;
	}

	public void setDaemonMode(boolean daemonMode) {
		this.daemonMode = daemonMode;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

}
