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

    public static ProcessConfig forDirectory(File repositoryDir) {
        return forRepository(repositoryDir);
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
