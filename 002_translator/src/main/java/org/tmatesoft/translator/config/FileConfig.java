package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * A config file of the program, kept as plain text.
 */
public class FileConfig extends FileBasedConfig {

    public FileConfig(File file, FS fs) {
        super(file, fs);
    }
}
