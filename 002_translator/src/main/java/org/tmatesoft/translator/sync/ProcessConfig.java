package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * The paths of the program's files inside a Subversion repository: everything lives in the
 * repository's <short name> directory.
 */
public class ProcessConfig {

    private final File rootDir;

    private ProcessConfig(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ProcessConfig forRepository(File repositoryDir) {
        return new ProcessConfig(repositoryDir.getAbsoluteFile());
    }

    public static ProcessConfig load(File repositoryDir) {
        return forRepository(repositoryDir);
    }

    public static ProcessConfig forDirectory(File repositoryDir) {
        return forRepository(repositoryDir);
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

    public File getDirectory() {
        return new File(rootDir, ProductInfo.getInstance().getShortName());
    }

    public File getLogDir() {
        return new File(getDirectory(), "logs");
    }

    public File getLogFile() {
        return new File(getLogDir(), ProductInfo.getInstance().getShortName() + ".log");
    }

    public File getHooksDir() {
        return new File(rootDir, "hooks");
    }

    /**
     * A Subversion hook script: "hooks/pre-commit", or "hooks/pre-commit.bat" on Windows.
     */
    public File getHookFile(String name, Platform2 platform) {
        return new File(getHooksDir(), platform == Platform2.WINDOWS ? name + ".bat" : name);
    }

    public File getPreCommitHook(Platform2 platform) {
        return getHookFile("pre-commit", platform);
    }

    public File getPostCommitHook(Platform2 platform) {
        return getHookFile("post-commit", platform);
    }
}
