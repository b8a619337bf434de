package org.tmatesoft.translator.sync;

import java.io.File;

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
