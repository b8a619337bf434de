package org.tmatesoft.translator.commands.paths;

import java.io.File;

/**
 * The config file that configure wrote.
 */
public class ConfigHandle {

    private final File file;

    public ConfigHandle(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
