package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The paths of the program's files inside a Subversion repository: everything lives in the
 * repository's <short name> directory.
 */
public class ProcessConfig {

    private final File rootDir;

    private ProcessConfig(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ProcessConfig forDirectory(File repositoryDir) {
        return new ProcessConfig(repositoryDir.getAbsoluteFile());
    }

    public static ProcessConfig forRepository(File repositoryDir) {
        return forDirectory(repositoryDir);
    }

    public static ProcessConfig forFile(File repositoryDir) {
        return forDirectory(repositoryDir);
    }

    public static ProcessConfig forAbsoluteFile(File repositoryDir) {
        return forDirectory(repositoryDir);
    }

    /**
     * The paths of an existing repository directory.
     */
    public static ProcessConfig load(File repositoryDir) throws TranslatorException {
        if (!repositoryDir.isDirectory()) {
            throw TranslatorException.create("'%s' is not a directory.", repositoryDir);
        }
        return forDirectory(repositoryDir);
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getBaseDir() {
        return rootDir;
    }

    public File getDirectory() {
        return new File(rootDir, ProductInfo.getInstance().getShortName());
    }

    public File getProjectDir() {
        return getDirectory();
    }

    public String getConfigFileName() {
        return "config";
    }

    /**
     * The configuration that configure writes and the user may edit.
     */
    public File getConfigFile() {
        return new File(getDirectory(), getConfigFileName());
    }

    public File getPrimaryFile() {
        return getConfigFile();
    }

    public File getProjectConfigFile() {
        return getConfigFile();
    }

    /**
     * The configuration in force, copied from the primary one at install.
     */
    public File getSecondaryFile() {
        return new File(getDirectory(), ".config");
    }

    public File getRepositoryConfigFile() {
        return getSecondaryFile();
    }

    public File getRepoConfigFile() {
        return getSecondaryFile();
    }

    public File getAuthorsFile() {
        return new File(getDirectory(), "authors.txt");
    }

    public File getOptionsFile() {
        return new File(getDirectory(), "options");
    }

    /**
     * The Git repository of the default translation root.
     */
    public File getGitDirFile() {
        return new File(rootDir, ".git");
    }

    /**
     * The directory of the program's own Subversion-side state.
     */
    public File getSvnDirFile() {
        return new File(getDirectory(), "svn");
    }

    public File getFormatFile() {
        return new File(getDirectory(), "format");
    }

    public File getLogDir() {
        return new File(getDirectory(), "logs");
    }

    public File getLogFile() {
        return new File(getLogDir(), ProductInfo.getInstance().getShortName() + ".log");
    }

    /**
     * The repository's registration store.
     */
    public File getInfoFile() {
        return new File(getDirectory(), "registration");
    }

    /**
     * The registration key file kept in the repository.
     */
    public File getKeyFile() {
        return new File(getDirectory(), ProductInfo.getInstance().getShortName() + ".key");
    }
}
