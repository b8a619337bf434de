package org.tmatesoft.translator.util;

import java.io.File;

/**
 * A configuration that can't be used; the file is where it lies.
 */
public class ConfigException extends TranslatorException {

    private final File file;

    public ConfigException(File file, String format, Object... args) {
        super(format(format, args), null);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
