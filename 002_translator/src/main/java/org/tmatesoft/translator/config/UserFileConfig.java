package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.util.FS;

/**
 * A config file that the user writes, kept as plain text.
 */
public class UserFileConfig extends FileConfig {

    public UserFileConfig(File file, FS fs) {
        super(file, fs);
    }
}
