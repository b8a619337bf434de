/*
 * Decides whether a directory holds an up-to-date copy of the product's jars and, if not, installs
 * one there. An installation pairs a list of jar files with a ProductInfo: the current one comes
 * from the running class path, a stored one from a directory's saved ProductInfo plus its `.files`
 * list, where each file name maps to a checksum that must still match on disk. installIfNeeded
 * compares the two by product version. When an upgrade is due, it merges the jars into one fat
 * jar, extracts JNA's native dispatch library beside it, and writes the checksum list and the
 * product info. If any of those steps throws, the directory is rolled back from a backup.
 */
package org.tmatesoft.translator.commands;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import lib.shaded.core.common.errors.FileOperationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.commands.install.FileTransaction;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorContext;
import org.tmatesoft.translator.util.TranslatorException;

public class BinaryInstallation {

    /**
     * Name of the property file inside an installation directory; each key is a file name relative
     * to that directory and each value is that file's checksum.
     */
    private static final String PROPERTIES_FILE_NAME = ".files";
    /**
     * Base name passed to System.mapLibraryName, which adds the platform's prefix and suffix, for
     * example libjnidispatch.so on Linux or jnidispatch.dll on Windows.
     */
    public static final String NATIVE_LIBRARY_NAME = "jnidispatch";

    /**
     * Describes the jars the running program was loaded from, tagged with the running product
     * version; returns null under the same rule as forClassPath.
     */
    public static BinaryInstallation fromContext(TranslatorContext context) {
        final ClassPath classPath = context.getClassPath();
        final ProductInfo version = ProductInfo.current();
        return forClassPath(classPath, version);
    }

    /**
     * Returns null when any class-path entry is a directory, so an installation is only ever built
     * from plain files.
     */
    public static BinaryInstallation forClassPath(ClassPath classPath,
                                                  ProductInfo version) {
        if (!noDirectories(classPath)) {
            return null;
        }

        return new BinaryInstallation(classPath.getFiles(), version);
    }

    /**
     * Reads back an installation written by install. It returns null when the product info cannot
     * be loaded, when `.files` cannot be read, or when any listed file's checksum no longer
     * matches, so a damaged or half-written directory counts as having no installation.
     */
    public static BinaryInstallation fromDirectory(File directory) {
        final ProductInfo version = ProductInfo.loadFrom(directory);
        if (version == null) {
            return null;
        }

        final List files = readFiles(directory);
        if (files == null) {
            return null;
        }
        return new BinaryInstallation(files, version);
    }

    /**
     * The jar files of this installation; for one read from a directory, these are the files named
     * in `.files`.
     */
    private final List   files;
    private final ProductInfo  product;

    public BinaryInstallation(List   files,
                              ProductInfo  product) {
        this.files   = files;
        this.product = product;
    }

    public List   getFiles() {
        return files;
    }

    public ProductInfo  getProduct() {
        return product;
    }

    /**
     * True when the directory holds no valid installation (any null from fromDirectory counts) or
     * holds one whose product is older than this one; an equal or newer installed version needs
     * nothing.
     */
    public boolean needsUpgrade(File directory) {
        final BinaryInstallation installation = fromDirectory(directory);
        return installation == null || isUpgradeOf(installation);
    }

    /**
     * True only when the other installation's product is strictly older than this one's, as
     * decided by ProductInfo.isOlderThan.
     */
    public boolean isUpgradeOf(BinaryInstallation other) {
        return other.getProduct().isOlderThan(getProduct());
    }

    /**
     * Returns whether an install was performed; failures inside install propagate as a wrapped
     * TranslatorException.
     */
    public boolean installIfNeeded(File directory) {
        if (!needsUpgrade(directory)) {
            return false;
        }

        install(directory);

        return true;
    }

    /**
     * Builds the list from the `.files` keys in Properties hash order, not the order they were
     * written. A single missing file or differing checksum makes the whole result null, and an
     * empty property file yields an empty list.
     */
    private static List   readFiles(File directory) {
        final Properties   properties = loadProperties(directory);
        if (properties == null) {
            return null;
        }

        final List   files = new ArrayList  ();
        for (final Iterator   it = properties.keySet().iterator(); it.hasNext();) {
            final String name = (String) it.next();
            final String checksum = properties.getProperty(name);

            final File file = new File(directory, name);
            if (!checksumMatches(file, checksum)) {
                return null;
            }

            files.add(file);
        }

        return files;
    }

    /**
     * A null actual checksum never counts as a match, whatever value is stored.
     */
    private static boolean checksumMatches(File file, String checksum) {
        final String actualChecksum = FileUtil.checksum(file);
        return actualChecksum != null && actualChecksum.equals(checksum);
    }

    /**
     * The steps run in a fixed order. The transaction begins and the directory is backed up before
     * anything is written. The fat jar is built before the native library is looked for inside it.
     * `.files` and the product info are saved last, so fromDirectory accepts the directory only
     * once both exist. Any Throwable triggers a rollback and is rethrown wrapped, and the
     * temporary backup directory is deleted in every case.
     */
    @SneakyThrows
    private void install(File directory) {
        final FileTransaction transaction = new FileTransaction();
        transaction.begin(directory);
        final File backupDir = FileUtil.createTempDirectory(directory);
        try {
            // The backup lets a failed installation be rolled back.
            transaction.backup(directory, backupDir);

            // Collects the name-to-checksum pairs that are written to `.files` at the end.
            final Properties   properties = new Properties  ();
            final List   files = createFatJar(directory, properties);

            extractNativeLibrary(directory, files, properties);

            saveProperties(directory, properties);

            getProduct().saveTo(directory);
        } catch (Throwable error) {
            transaction.rollback();
            throw TranslatorException.wrap(error);
        } finally {
            FileUtil.deleteTree(backupDir);
        }
    }

    /**
     * Merges every jar of this installation into a single file named
     * artifact-version_build_fat.jar, for example name-1.2.0_345_fat.jar, using the running
     * product's info. The checksum returned by build becomes the file's `.files` entry. The
     * returned list holds only the fat jar, which is the only place extractNativeLibrary then
     * searches.
     */
    private List   createFatJar(File directory, Properties   properties) throws TranslatorException {
        final ProductInfo version = ProductInfo.current();
        final String fileName = version.getArtifactName() + "-" + version.getVersion() + "_" + version.getBuild() + "_fat.jar";

        final File file = new File(directory, fileName);

        final FatJarBuilder builder = new FatJarBuilder(file);
        for (Iterator iterator = getFiles().iterator(); iterator.hasNext();) {
            File jarFile = (File) iterator.next();

            builder.add(jarFile);
        }
        final String checksum = builder.build();
        builder.close();

        properties.setProperty(fileName, checksum);

        return Collections.singletonList(file);
    }

    // Copies JNA's native dispatch library for the current platform out of the installed jars.
    private void extractNativeLibrary(File directory, List  files, Properties   properties) {
        // toUrls skips files that cannot become URLs; with none left there is nothing to search,
        // so no library is extracted and no entry is recorded.
        final URL[] urls = toUrls(files);
        if (urls == null || urls.length == 0) {
            return;
        }

        File libraryFile = null;
        URLClassLoader classLoader = null;
        try {
            final String libraryName = System.mapLibraryName(NATIVE_LIBRARY_NAME);

            final String arch = System.getProperty("os.arch");
            final String name = System.getProperty("os.name");

            // Loads JNA's Native from the newly installed jars, so the resource path comes from
            // that copy. The lookup method, Platform's package-private resource prefix in JNA 5,
            // is called reflectively after setAccessible.
            classLoader = new URLClassLoader(urls);
            final Class nativeClass = classLoader.loadClass(Native.class.getName());

            final Method   method = classLoader.loadClass(Platform.class.getName()).getDeclaredMethod("getNativeLibraryResourcePrefix",
                    new Class[] { int.class, String.class, String.class });
            method.setAccessible(true);

            // The OS type comes from the Platform class already loaded in this process, while arch
            // and OS name come from system properties; the looked-up method is static, hence the
            // null target.
            final String nativeLibraryResourcePath = (String) method.invoke(null, new Object[] { Platform.getOSType(), arch, name });

            final String libraryResourcePath = nativeLibraryResourcePath + '/' + libraryName;
            // The resource is looked up through the freshly loaded Native class, so it resolves
            // inside the installed jar; a missing resource for this platform just means nothing is
            // extracted.
            final InputStream in = nativeClass.getResourceAsStream(libraryResourcePath);
            if (in == null) {
                return;
            }

            libraryFile = new File(directory, libraryName);
            FileOutputStream out = null;
            OutputStream bufferedOut = null;
            try {
                out = new FileOutputStream(libraryFile);
                bufferedOut = new BufferedOutputStream(out);

                // Copies in 4096-byte chunks until read returns -1, writing only as many bytes as
                // each read actually returned.
                final byte[] chunk = new byte[4096];
                while (true) {
                    final int read = in.read(chunk);
                    if (read < 0) {
                        break;
                    }

                    bufferedOut.write(chunk, 0, read);
                }

            } catch (IOException error) {
                ErrorLogger.getInstance().log(error);
                // a partly copied library is not recorded
                libraryFile = null;
            } finally {
                // The buffered stream is closed before the file stream beneath it, so buffered
                // bytes are flushed first.
                SVNFileUtil.closeFile(in);
                SVNFileUtil.closeFile(bufferedOut);
                SVNFileUtil.closeFile(out);
            }
        } catch (Throwable e) {
            ErrorLogger.getInstance().log(e);
        } finally {
            FileUtil.closeQuietly(classLoader);
        }

        // Only a library that exists as a regular file and yields a checksum is added to `.files`.
        if (libraryFile != null && libraryFile.isFile()) {
            final String checksum = FileUtil.checksum(libraryFile);
            if (checksum != null) {
                properties.setProperty(libraryFile.getName(), checksum);
            }
        }
    }

    /**
     * Converts each file to a file: URL; entries that fail are logged and left out, so the array
     * can be shorter than the list.
     */
    private URL[] toUrls(List   files) {
        final List   urls = new ArrayList  (files.size());
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();

            try {
                urls.add(file.toURI().toURL());
            } catch (MalformedURLException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }

        return (URL[]) urls.toArray(new URL[urls.size()]);
}

    /**
     * Overwrites `.files` with the collected entries; Properties.store writes an empty comment
     * line and a timestamp comment, both of which load ignores.
     */
    @SneakyThrows
    private static void saveProperties(File directory, Properties   properties) {
        final File propertiesFile = propertiesFile(directory);

        OutputStream out = null;
        try {
            out = FileUtil.openOutputStream(propertiesFile, false);
            properties.store(out, "");
        } catch (FileOperationException error) {
            throw TranslatorException.wrap(error);
        } catch (IOException error) {
            throw TranslatorException.wrap(error);
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    /**
     * Returns null rather than throwing when `.files` is missing or unreadable, after logging the
     * error, and fromDirectory then treats the directory as not installed.
     */
    private static Properties   loadProperties(File directory) {
        final File propertiesFile = propertiesFile(directory);

        InputStream in = null;
        final Properties   properties = new Properties  ();
        try {
            in = FileUtil.openInputStream(propertiesFile);
            properties.load(in);
        } catch (IOException error) {
            ErrorLogger.getInstance().log(error);
            return null;
        } catch (FileOperationException error) {
            ErrorLogger.getInstance().log(error);
            return null;
        } finally {
            FileUtil.closeQuietly(in);
        }

        return properties;
    }

    private static File propertiesFile(File directory) {
        return new File(directory, PROPERTIES_FILE_NAME);
    }

    /**
     * Also true for an empty class path, since no entry is a directory.
     */
    public static boolean noDirectories(ClassPath classPath) {
        for (Iterator   it = classPath.getFiles().iterator(); it.hasNext();) {
            final File file = (File) it.next();
            if (file.isDirectory()) {
                return false;
            }
        }
        return true;
    }
}
