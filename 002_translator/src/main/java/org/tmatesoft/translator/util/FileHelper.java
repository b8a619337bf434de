package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.eclipse.jgit.lib.ObjectId;

/**
 * File helpers for the program's own installation: checksums, temporary directories and '/'
 * paths.
 */
public class FileHelper {

    /**
     * The SHA-1 of the file's bytes as 40 hex characters, or null when the file can't be read.
     */
    public static String checksum(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            return ObjectId.fromRaw(digest.digest()).name();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new empty directory beside the given one, named after it.
     */
    public static File createTempDirectory(File directory) {
        final File parent = directory.getAbsoluteFile().getParentFile();
        try {
            Files.createDirectories(parent.toPath());
            return Files.createTempDirectory(parent.toPath(), directory.getName() + ".").toFile();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot create a temporary directory in '%s'", parent);
        }
    }

    /**
     * Drops "." and resolved ".." segments and a trailing '/': "/a/./b/../c/" gives "/a/c".
     */
    public static String normalizePath(String path) {
        final String normalized = Paths.get(path).normalize().toString().replace(File.separatorChar, '/');
        return normalized.isEmpty() ? "." : normalized;
    }

    /**
     * The path of path as seen from the directory target, both '/' paths: "/a/b/x.jar" from "/a/c"
     * gives "../b/x.jar".
     */
    public static String relativePath(String path, String target) {
        return Paths.get(normalizePath(target)).relativize(Paths.get(normalizePath(path))).toString().replace(File.separatorChar, '/');
    }
}
