package org.tmatesoft.translator.commands;

import java.io.File;

import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;

/**
 * The version of the program running, or of the binaries installed in a directory.
 */
public class VersionMarker {

    private final ProductInfo version;
    private final File directory;

    private VersionMarker(ProductInfo version, File directory) {
        this.version = version;
        this.directory = directory;
    }

    public static VersionMarker of(TranslatorContext context) {
        return new VersionMarker(ProductInfo.getInstance(), null);
    }

    /**
     * Null when no binaries are installed in the directory.
     */
    public static VersionMarker of(File directory) {
        final ProductInfo version = ProductInfo.loadFrom(directory);
        return version == null ? null : new VersionMarker(version, directory);
    }

    public ProductInfo getVersion() {
        return version;
    }

    /**
     * Whether the directory holds binaries of another version than this marker's.
     */
    public boolean matches(File target) {
        final VersionMarker installed = of(target);
        return installed != null && !installed.getVersion().getVersion().equals(version.getVersion());
    }
}
