package org.tmatesoft.translator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The state of a repository after a failure: the error, which sides are still writable, and the
 * log that tells more.
 */
public class RepositoryState {

    private final String errorMessage;
    private final boolean gitWritable;
    private final boolean svnWritable;
    private final boolean warning;
    private final File errorLogFile;

    public RepositoryState(String errorMessage, boolean gitWritable, boolean svnWritable, boolean warning, File errorLogFile) {
        this.errorMessage = errorMessage;
        this.gitWritable = gitWritable;
        this.svnWritable = svnWritable;
        this.warning = warning;
        this.errorLogFile = errorLogFile;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isGitWritable() {
        return gitWritable;
    }

    public boolean isSvnWritable() {
        return svnWritable;
    }

    public boolean isWarning() {
        return warning;
    }

    public File getErrorLogFile() {
        return errorLogFile;
    }

    /**
     * The state of a failed translation, its log in report; each side stays writable as told.
     */
    public static RepositoryState fromFailure(Throwable failure, File report, boolean gitWritable, boolean svnWritable) {
        final String message = failure.getMessage() == null ? failure.toString() : failure.getMessage();
        return new RepositoryState(message, gitWritable, svnWritable, false, report);
    }

    /**
     * Null when no state was saved in the file.
     */
    public static RepositoryState load(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to read '%s'", file);
        }
        final String log = properties.getProperty("log");
        return new RepositoryState(properties.getProperty("error"),
                Boolean.parseBoolean(properties.getProperty("git.writable")),
                Boolean.parseBoolean(properties.getProperty("svn.writable")),
                Boolean.parseBoolean(properties.getProperty("warning")),
                log == null ? null : new File(log));
    }

    public static RepositoryState of(File file) {
        return load(file);
    }

    public void save(File file) {
        final Properties properties = new Properties();
        properties.setProperty("error", String.valueOf(errorMessage));
        properties.setProperty("git.writable", String.valueOf(gitWritable));
        properties.setProperty("svn.writable", String.valueOf(svnWritable));
        properties.setProperty("warning", String.valueOf(warning));
        if (errorLogFile != null) {
            properties.setProperty("log", errorLogFile.getAbsolutePath());
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to write '%s'", file);
        }
    }

    public boolean isGitOpen() {
        return gitWritable;
    }

    public boolean isSvnOpen() {
        return svnWritable;
    }

    /**
     * A Git push may go on.
     */
    public boolean isOk() {
        return gitWritable;
    }

    /**
     * A Subversion commit may go on.
     */
    public boolean isCompleted() {
        return svnWritable;
    }

    public boolean allowsTransactions() {
        return svnWritable;
    }

    public boolean allowsPreReceive() {
        return gitWritable;
    }

    /**
     * An install's or update's report, which only a finished run removes: a failure's state names
     * its log instead.
     */
    public boolean isInterrupted() {
        return errorLogFile == null;
    }
}
