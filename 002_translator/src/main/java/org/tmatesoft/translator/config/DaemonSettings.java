package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

/**
 * The daemon's settings in a repository's config, subsection "daemon". A relative pid file resolves
 * against the config's working directory.
 */
public class DaemonSettings {

    static final String SUBSECTION = "daemon";
    static final ConfigKey PID_FILE = key("pidFile");
    private static final ConfigKey PORT = key("port");
    private static final ConfigKey JAVA = key("javaHome");
    private static final ConfigKey MAX_CONNECTIONS = key("maxConnections");
    private static final ConfigKey DAEMON_MODE = key("daemonMode");
    private static final ConfigKey IDLE_TIMEOUT = key("idleTimeout");
    private static final ConfigKey LAUNCH_TIMEOUT = key("launchTimeout");
    private static final long DEFAULT_IDLE_TIMEOUT = 60 * 1000;

    private static ConfigKey key(String name) {
        return ConfigKey.create(ConfigSection.MAIN.getName(), SUBSECTION, name);
    }

    public static DaemonSettings fromConfig(RepositoryConfig config) {
        return new DaemonSettings(config);
    }

    private final RepositoryConfig config;

    private DaemonSettings(RepositoryConfig config) {
        this.config = config;
    }

    public File getPidFile() {
        return config.getFile(PID_FILE, "daemon.pid", false);
    }

    public int getPort() {
        return config.getInt(PORT, 0);
    }

    public String getJvmPath() {
        return config.getString(JAVA, System.getProperty("java.home"));
    }

    public int getMaxConnections() {
        return config.getInt(MAX_CONNECTIONS, 5);
    }

    public boolean isDaemonMode() {
        return config.getBoolean(DAEMON_MODE, true);
    }

    /**
     * Milliseconds a hook waits for the daemon to start; 0 for the hook's default.
     */
    public long getTimeout() {
        return config.getLong(LAUNCH_TIMEOUT, 0);
    }

    /**
     * Milliseconds the daemon stays without work before it ends, a minute unless set.
     */
    public long getIdleTimeout() {
        return config.getLong(IDLE_TIMEOUT, DEFAULT_IDLE_TIMEOUT);
    }

    public boolean hasCustomJvmOptions() {
        return new TranslatorSettings(config).hasJvmOptions(SUBSECTION);
    }

    public List getCustomJvmOptions() {
        return new TranslatorSettings(config).getJvmOptions(SUBSECTION);
    }
}
