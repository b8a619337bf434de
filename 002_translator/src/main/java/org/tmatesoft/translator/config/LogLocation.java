package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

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

    public LogLocation(File directory) {
        this(directory, null);
    }

    public LogLocation(ProcessConfig config) {
        this(config.getDirectory(), config);
    }

    private LogLocation(File directory, ProcessConfig config) {
        this.directory = directory;
        this.config = config;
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
}
