package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.translator.util.Platform;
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

    public static ProcessConfig forRepositoryDir(File repositoryDir) {
        return forRepository(repositoryDir);
    }

    public static ProcessConfig createDefault(File repositoryDir) {
        return forRepository(repositoryDir);
    }

    /**
     * The config of the repository that holds configFile, as getFile names it.
     */
    public static ProcessConfig forConfigFile(File configFile) {
        return forRepository(configFile.getAbsoluteFile().getParentFile().getParentFile());
    }

    public File getRepositoryPath() {
        return rootDir;
    }

    public File getSvnDir() {
        return rootDir;
    }

    public File getFile() {
        return new File(getDirectory(), "config");
    }

    /**
     * What the post-commit hook shows, written by the pre-commit hook.
     */
    public File getMessageFile() {
        return new File(getDirectory(), "POST_COMMIT_MESSAGE");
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

    public File getHooksDir() {
        return new File(rootDir, "hooks");
    }

    /**
     * A Subversion hook script: "hooks/pre-commit", or "hooks/pre-commit.bat" on Windows.
     */
    public File getHookFile(String name, Platform platform) {
        return new File(getHooksDir(), platform == Platform.WINDOWS ? name + ".bat" : name);
    }

    public File getPreCommitHook(Platform platform) {
        return getHookFile("pre-commit", platform);
    }

    public File getPostCommitHook(Platform platform) {
        return getHookFile("post-commit", platform);
    }

    /**
     * Marks that the repository is installed: the product file of the binaries that install puts
     * in the repository.
     */
    public File getTertiaryFile() {
        return new File(getDirectory(), "lib/product.properties");
    }

    public File getGitDir() {
        return getGitDirFile();
    }

    /**
     * Where an older version kept the program's files.
     */
    public File getSourceDir() {
        return new File(rootDir, "." + ProductInfo.getInstance().getShortName());
    }

    public File getBackupDir() {
        return new File(getDirectory(), "backup");
    }

    public File getMetaFile() {
        return new File(getDirectory(), "meta");
    }

    public File getNativeDir() {
        return new File(getDirectory(), "native");
    }

    public File getStagingDir() {
        return new File(getDirectory(), "staging");
    }

    public File getLockDir() {
        return new File(getDirectory(), "locks");
    }

    public File getCacheDir() {
        return new File(getDirectory(), "cache");
    }

    /**
     * The user's own hooks, kept aside while the program's hooks are installed.
     */
    public File getPlatformBackupDir(Platform platform) {
        return new File(getDirectory(), "hooks-backup");
    }

    /**
     * The file:// URL of the Subversion repository.
     */
    public String getSvnLocation() {
        return SVNURL.fromFile(rootDir).toString();
    }

    /**
     * The state that a failed or unfinished translation leaves.
     */
    public File getStateFile() {
        return new File(getDirectory(), "error-report");
    }
}
