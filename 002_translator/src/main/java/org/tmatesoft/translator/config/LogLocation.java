package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.hooks.DaemonConfig;
import org.tmatesoft.translator.sync.Direction;
import org.tmatesoft.translator.sync.ProcessConfig;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Where a repository's logs are written, and what the hooks and the daemon read of its settings
 * and state.
 */
public class LogLocation {

    /**
     * Which side stays writable after a translation fails: by default the side whose changes
     * failed.
     */
    public enum Safety {
        SVN_SAFE, GIT_SAFE, DEFAULT
    }

    private final File directory;
    private final ProcessConfig config;
    private final TranslatorSettings settings;

    public LogLocation(File directory) {
        this(directory, null, null);
    }

    public LogLocation(ProcessConfig config) {
        this(config.getDirectory(), config, null);
    }

    LogLocation(TranslatorSettings settings) {
        this(ProcessConfig.forDirectory(settings.getWorkingDir()).getDirectory(), ProcessConfig.forDirectory(settings.getWorkingDir()), settings);
    }

    private LogLocation(File directory, ProcessConfig config, TranslatorSettings settings) {
        this.directory = directory;
        this.config = config;
        this.settings = settings;
    }

    /**
     * Whether an unfinished run left its staging directory, whose files and repositories are
     * cleaned away.
     */
    public boolean exists() {
        return config.getStagingDir().exists();
    }

    /**
     * The translation roots, in the order of their sections.
     */
    public Set<LocationConfig> getLocations() {
        final Set<LocationConfig> roots = new LinkedHashSet<LocationConfig>();
        for (Object name : settings.getSectionNames()) {
            roots.add(new LocationConfig(settings, (String) name));
        }
        return roots;
    }

    public Collection<LocationConfig> getRoots() {
        return getLocations();
    }

    public Set<LocationConfig> getMappings() {
        return getLocations();
    }

    public File getLogFile() {
        return config.getLogFile();
    }

    /**
     * The JVM options of the hook scripts.
     */
    public List getJvmOptions() {
        return settings.getJvmOptions();
    }

    /**
     * Extra command lines that the Subversion hooks run.
     */
    public List getHookSpecs() {
        return settings.getPaths();
    }

    public boolean isSharedRepository() {
        return settings.getConfig().getBoolean(ConfigKey.CORE_SHARED, false);
    }

    public boolean isMirror() {
        return isSharedRepository();
    }

    public Target getTarget() {
        return new Target(config.getRootDir(), config.getDirectory().getName() + "/lib");
    }

    /**
     * The same binaries, relative to the program's directory in the repository.
     */
    public Target getHooksConfig() {
        return new Target(config.getDirectory(), "lib");
    }

    /**
     * Where the program's binaries are installed for the hooks: a path relative to the
     * Subversion repository.
     */
    public static class Target {

        private final File rootDir;
        private final String name;

        Target(File rootDir, String name) {
            this.rootDir = rootDir;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List getNames() {
            return Collections.singletonList(name);
        }

        public File getFile() {
            return resolveIn(rootDir);
        }

        public File resolveIn(File dir) {
            return new File(dir, name);
        }
    }

    public File getDirectory() {
        return directory;
    }

    public File getLogDir() {
        return config.getLogDir();
    }

    /**
     * The repository's state after a failed translation; no file while all is well.
     */
    public File getStateFile() {
        return new File(directory, "error-report");
    }

    public File getFile() {
        return getStateFile();
    }

    public DaemonConfig getDaemonConfig() {
        return DaemonConfig.fromConfig(openConfig());
    }

    /**
     * The one direction the repository is set to translate, or null for both.
     */
    public Direction getDirection() {
        return new TranslatorSettings(openConfig()).getLineMode();
    }

    public Safety getSafety() {
        return Safety.DEFAULT;
    }

    /**
     * Whether the native library that background jobs use can be loaded here.
     */
    public boolean isNativeEnabled() {
        try {
            Class.forName("com.sun.jna.Native");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The file that tells of the latest version known, or null when there is none.
     */
    public File findLatestVersion(String productName) {
        final File file = new File(directory, productName + ".version");
        return file.isFile() ? file : null;
    }

    /**
     * Sets the daemon's pid file in the repository's config.
     */
    public void applyPidFile(File pidFile) {
        final RepositoryConfig repositoryConfig = openConfig();
        repositoryConfig.setAbsoluteFile(DaemonSettings.PID_FILE, pidFile);
        repositoryConfig.save();
    }

    /**
     * Adds the pid of a daemon that was started to the list in the log directory.
     */
    public void writePid(int pid) {
        try {
            getLogDir().mkdirs();
            Files.write(new File(getLogDir(), "daemon.pids").toPath(), (pid + "\n").getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private RepositoryConfig openConfig() {
        final RepositoryConfig repositoryConfig = RepositoryConfig.openFileConfig(config.getRepositoryConfigFile(), directory);
        repositoryConfig.load();
        return repositoryConfig;
    }
}
