/*
 * Holds the product data as a Properties map, with a default in each getter for a missing key. The
 * shared instance is loaded lazily and only once from the class-path resource. Other instances
 * come from a daemon header, which carries only a version, or from a file that saveTo writes and
 * loadFrom and readVersion read back. isOlderThan compares two instances by their version numbers.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.tmatesoft.translator.sync.RepositoryFormat;

/**
 * The program's name, version and build, read from the product.properties resource that the
 * build fills in.
 */
public class ProductInfo {

    private static final String RESOURCE = "product.properties";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * Set once by getInstance and then reused; access goes through the synchronized method.
     */
    private static ProductInfo instance;

    private final Properties properties;

    private ProductInfo(Properties properties) {
        this.properties = properties;
    }

    public static synchronized ProductInfo getInstance() {
        if (instance == null) {
            final Properties properties = new Properties();
            try (InputStream in = ProductInfo.class.getResourceAsStream(RESOURCE)) {
                // A missing resource leaves the properties empty, so every getter gives its
                // default, as in name "translator" and version "0".
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw TranslatorException.wrapWithMessage(e, "Failed to read %s", RESOURCE);
            }
            instance = new ProductInfo(properties);
        }
        return instance;
    }

    public static ProductInfo getCurrent() {
        return getInstance();
    }

    public static ProductInfo current() {
        return getInstance();
    }

    /**
     * What a daemon's header tells of its version.
     */
    public static ProductInfo parse(org.tmatesoft.translator.protocol.Packet header) {
        // Only the version is carried over, so the other getters of the result give their
        // defaults.
        if (header == null || header.getField(new int[] {1, 0}) == null) {
            return null;
        }
        final Properties properties = new Properties();
        properties.setProperty("version", header.getField(new int[] {1, 0}));
        return new ProductInfo(properties);
    }

    /**
     * The product info saved in file, or null when it can't be read.
     */
    public ProductInfo readVersion(File file, boolean log) {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            if (log) {
                org.tmatesoft.translator.logging.ErrorLogger.getInstance().log(e);
            }
            return null;
        }
        return new ProductInfo(properties);
    }

    /**
     * Compares the versions' numbers one by one, as in 1.2.10 &gt; 1.2.9.
     */
    public boolean isOlderThan(ProductInfo other) {
        // Splitting on runs of non-digits turns "1.2.10" into 1, 2, 10 and "v1.2" into "", 1, 2; a
        // leading empty part reads as 0, as does a part past the end of the shorter list.
        final String[] mine = getVersion().split("\\D+");
        final String[] theirs = other.getVersion().split("\\D+");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            final long a = i < mine.length && !mine[i].isEmpty() ? Long.parseLong(mine[i]) : 0;
            final long b = i < theirs.length && !theirs[i].isEmpty() ? Long.parseLong(theirs[i]) : 0;
            if (a != b) {
                // The first differing number decides: "1.2.10" against "1.2.9" stops at 10 against
                // 9 and gives false. Equal versions such as "1.2" and "1.2.0" also give false.
                return a < b;
            }
        }
        return false;
    }

    public String getWebsite() {
        return getSiteHost();
    }

    public String getName() {
        return properties.getProperty("name", "translator");
    }

    public String getProductName() {
        return getName();
    }

    public String getShortName() {
        return getName();
    }

    public String getCommandName() {
        return getName();
    }

    public String getVersion() {
        return properties.getProperty("version", "0");
    }

    /**
     * The build time as the build wrote it, "yyyy-MM-dd HH:mm" in UTC.
     */
    public String getBuildNumber() {
        return properties.getProperty("build.date", "");
    }

    public Date getBuildDate() {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(getBuildNumber());
        } catch (ParseException e) {
            // An empty or malformed build time gives time zero instead of an exception.
            return new Date(0);
        }
    }

    public String getFullVersion() {
        return String.format("%s version %s (build %s)", getName(), getVersion(), getBuildNumber());
    }

    public boolean isEap() {
        // "SNAPSHOT" must match its case, while "EAP" matches in any case.
        return getVersion().contains("SNAPSHOT") || getVersion().toUpperCase().contains("EAP");
    }

    public String getSiteHost() {
        return properties.getProperty("site.host", "localhost");
    }

    public String getDomain() {
        return getSiteHost();
    }

    /**
     * The format of the files that this version keeps in a repository.
     */
    public RepositoryFormat getDefaultFormat() {
        // A value that isn't an integer makes parseInt throw NumberFormatException.
        return new RepositoryFormat(Integer.parseInt(properties.getProperty("repository.format", "1")));
    }

    public File getTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    public String getSupportAddress() {
        return properties.getProperty("support.address", "");
    }

    /**
     * Also the name of the program's directory in a repository.
     */
    public String getProgramName() {
        return getShortName();
    }

    public String getArtifactName() {
        return getName();
    }

    /**
     * The build time's digits, fit for a file name: "2026-12-17 07:10" gives "202612170710".
     */
    public String getBuild() {
        return getBuildNumber().replaceAll("\\D", "");
    }

    /**
     * The product info saved in a directory by {@link #saveTo(File)}, or null when there is none.
     */
    public static ProductInfo loadFrom(File directory) {
        // Passing log as false keeps a directory without the file from being logged; it just gives
        // null.
        return getInstance().readVersion(new File(directory, RESOURCE), false);
    }

    public void saveTo(File directory) {
        // Writes the same file name that loadFrom reads, so the two round-trip.
        try (OutputStream out = new FileOutputStream(new File(directory, RESOURCE))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to write %s", new File(directory, RESOURCE));
        }
    }
}
