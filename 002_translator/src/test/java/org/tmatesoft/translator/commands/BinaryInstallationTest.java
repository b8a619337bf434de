/*
 * Tests BinaryInstallation, which merges the jars of a class path into one "_fat.jar" in a target
 * directory and writes a ".files" list of checksums beside it. Each test builds small jars with
 * the jar helper and passes them to forClassPath, then reads the result back with fromDirectory or
 * by listing the directory. The tests check four behaviours: a second run with unchanged input
 * does nothing, a changed file causes a reinstall, a failed run leaves the directory as it was,
 * and a class path holding a directory yields no installation at all.
 */
package org.tmatesoft.translator.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Copies a program's jars into a repository directory as one jar with its checksum list.
 */
public class BinaryInstallationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes a zip with a single entry whose content is the UTF-8 bytes of its own name, so each
     * jar is distinct and its entry can be looked up later in the merged jar; returns the same
     * file so it chains with temp.newFile.
     */
    static File jar(File file, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void installsTheJarsOnceAndReinstallsWhenAFileIsChanged() throws Exception {
        final File first = jar(temp.newFile("a.jar"), "a/A.class");
        final File second = jar(temp.newFile("b.jar"), "b/B.class");
        // The directory is not created here; the later reads of ".files" only work if
        // installIfNeeded creates repository/lib itself.
        final File directory = new File(temp.getRoot(), "repository/lib");
        final BinaryInstallation installation = BinaryInstallation.forClassPath(
                ClassPath.parse(first.getPath() + File.pathSeparator + second.getPath()), ProductInfo.current());

        assertTrue(installation.installIfNeeded(directory));

        final BinaryInstallation installed = BinaryInstallation.fromDirectory(directory);
        final Properties checksums = new Properties();
        // ".files" is read as Properties: file names are the keys and checksums the values,
        // compared below against FileUtil.checksum.
        checksums.load(Files.newInputStream(new File(directory, ".files").toPath()));
        File fatJar = null;
        // The elements are iterated as Object and cast to File; the last name ending in "_fat.jar"
        // wins, and if none matches fatJar stays null and the next line throws.
        for (Object file : installed.getFiles()) {
            fatJar = ((File) file).getName().endsWith("_fat.jar") ? (File) file : fatJar;
        }
        assertTrue(checksums.containsKey(fatJar.getName()));
        try (ZipFile zip = new ZipFile(fatJar)) {
            assertTrue(zip.getEntry("a/A.class") != null && zip.getEntry("b/B.class") != null);
        }
        // With nothing changed since the first run, installIfNeeded returns false, meaning no
        // install took place.
        assertFalse(installation.installIfNeeded(directory));

        // Overwriting the fat jar with one byte breaks its recorded checksum, so fromDirectory
        // gives null and the next installIfNeeded installs again.
        Files.write(fatJar.toPath(), new byte[] {1});
        assertNull(BinaryInstallation.fromDirectory(directory));
        assertTrue(installation.installIfNeeded(directory));
        // The checksum recorded by the first install matches the rebuilt jar, so two installs from
        // the same inputs produce identical bytes.
        assertEquals(checksums.getProperty(fatJar.getName()), FileUtil.checksum(fatJar));
    }

    @Test
    public void aFailedInstallationIsRolledBack() throws Exception {
        final File directory = new File(temp.getRoot(), "lib");
        final File jar = jar(temp.newFile("a.jar"), "a/A.class");
        BinaryInstallation.forClassPath(ClassPath.parse(jar.getPath()), ProductInfo.current()).installIfNeeded(directory);
        // Once ".files" is removed, the snapshot holds only the installed jars; the final
        // comparison then shows that the failed attempt left the same names and contents, with no
        // new ".files" and no partial jar.
        Files.delete(new File(directory, ".files").toPath());
        final Map<String, String> before = checksums(directory);
        // The first path names a file that is never created under the temp root, so building the
        // fat jar has to fail partway through.
        final BinaryInstallation broken = BinaryInstallation.forClassPath(
                ClassPath.parse(new File(temp.getRoot(), "missing.jar") + File.pathSeparator + jar.getPath()), ProductInfo.current());

        try {
            broken.installIfNeeded(directory);
            fail();
        } catch (TranslatorException expected) {
        }
        assertEquals(before, checksums(directory));
    }

    /**
     * Maps each file name in the directory to its checksum; File.listFiles returns null for a
     * directory that does not exist, which would throw here.
     */
    private static Map<String, String> checksums(File directory) {
        final Map<String, String> checksums = new TreeMap<String, String>();
        for (File file : directory.listFiles()) {
            checksums.put(file.getName(), FileUtil.checksum(file));
        }
        return checksums;
    }

    @Test
    public void aClassPathWithADirectoryIsNotInstalled() throws Exception {
        // A directory entry on the class path makes forClassPath return null instead of an
        // installation.
        assertNull(BinaryInstallation.forClassPath(ClassPath.parse(temp.newFolder("classes").getPath()), ProductInfo.current()));
    }
}
