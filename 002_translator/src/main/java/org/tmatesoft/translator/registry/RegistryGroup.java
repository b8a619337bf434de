package org.tmatesoft.translator.registry;

import java.io.File;

/**
 * A registry outside the repositories: a directory that records which repositories use which
 * key, so that a key's limits hold across repositories.
 */
public class RegistryGroup {

    private final File directory;

    public RegistryGroup(File directory) {
        this.directory = directory.getAbsoluteFile();
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegistryGroup && directory.equals(((RegistryGroup) o).directory);
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }

    @Override
    public String toString() {
        return directory.getPath();
    }
}
