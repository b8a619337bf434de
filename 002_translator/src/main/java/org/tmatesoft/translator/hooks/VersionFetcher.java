/*
 * When run, reads the latest product version from the given file through the current product info
 * and logs it at debug level; nothing is returned or stored.
 */
package org.tmatesoft.translator.hooks;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.ProductInfo;

public class VersionFetcher implements Runnable {

    private final File file;

    public VersionFetcher(File file) {
        this.file = file;
    }

    public void run() {
        fetchLatestVersion();
    }
    
    protected void fetchLatestVersion() {
        ErrorLogger.getInstance().info("Fetching information on the latest available version.");
        ProductInfo info = ProductInfo.getCurrent().readVersion(file, true);
        ErrorLogger.getInstance().debug("Latest version is: %s.", info);
    }

}
