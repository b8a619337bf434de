/*
 * Wraps java.nio and java.io file calls so that an I/O failure leaves as an unchecked
 * FileOperationException naming the path, while checksum and closeQuietly swallow theirs instead.
 * deleteTree walks a tree bottom-up and ends each entry with deleteFile; copy and
 * createTempDirectory create parent directories first. The path helpers work on '/'-separated
 * strings, with normalizePath feeding relativePath. No state is kept between calls.
 */
package org.tmatesoft.translator.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lib.shaded.core.common.errors.FileOperationException;

import org.eclipse.jgit.lib.ObjectId;

/**
 * File helpers of the program. Failures are thrown as FileOperationException.
 */
public class FileUtil {

    /**
     * Deletes the file, or the directory with everything in it; a missing file is no error.
     */
    public static void deleteTree(File file) {
        // A dangling symbolic link reports exists() as false, so the isSymbolicLink test keeps it
        // from being skipped and it is still removed.
        if (file == null || !file.exists() && !Files.isSymbolicLink(file.toPath())) {
            return;
        }
        // A link to a directory is not followed: only the link goes, never what it points to.
        // listFiles gives null for a plain file.
        final File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The children are gone by now, so a directory is empty when deleteIfExists removes it.
        deleteFile(file);
    }

    /**
     * Same as deleteTree.
     */
    public static void deleteRecursively(File file) {
        deleteTree(file);
    }

    public static void deleteFile(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to delete '%s'", file), e);
        }
    }

    public static File[] listFiles(File dir) {
        final File[] files = dir.listFiles();
        // listFiles gives null when dir is no directory or can't be read; the empty array lets
        // callers loop without a null check.
        return files == null ? new File[0] : files;
    }

    public static void mkdirs(File dir) {
        // An existing directory is no error; mkdirs also fails when a plain file holds the name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileOperationException(String.format("Failed to create directory '%s'", dir), null);
        }
    }

    public static void copy(File source, File target) {
        try {
            // The absolute form gives a bare relative name such as "x.jar" a parent to create.
            mkdirs(target.getAbsoluteFile().getParentFile());
            // REPLACE_EXISTING overwrites the target; COPY_ATTRIBUTES carries over attributes such
            // as the modification time.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to copy '%s' to '%s'", source, target), e);
        }
    }

    /**
     * Same as copy.
     */
    public static void copyFile(File source, File target) {
        copy(source, target);
    }

    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to read '%s'", file), e);
        }
    }

    public static void writeBytes(File file, byte[] bytes) {
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to write '%s'", file), e);
        }
    }

    /**
     * Adds to the list the entries of dir, down to depth levels (0: dir itself, -1: no limit),
     * that can't be written; files count only when withFiles is set.
     */
    public static void collectFiles(File dir, int depth, boolean withFiles, List list) {
        // Depth counts down by one per level, so -1 becomes -2 and never reaches 0. Depth 1 checks
        // dir and its direct children only, since each child gets 0. Directories count whatever
        // withFiles says.
        if (dir.isDirectory()) {
            if (!dir.canWrite()) {
                list.add(dir);
            }
            if (depth != 0) {
                for (File child : listFiles(dir)) {
                    collectFiles(child, depth - 1, withFiles, list);
                }
            }
        } else if (withFiles && dir.isFile() && !dir.canWrite()) {
            list.add(dir);
        }
    }

    /**
     * The caller owns the stream and must close it, for example with closeQuietly.
     */
    public static InputStream openInputStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to read '%s'", file), e);
        }
    }

    public static OutputStream openOutputStream(File file, boolean append) {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to write '%s'", file), e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                // Only an IOException is swallowed; a RuntimeException from close still
                // propagates.
                closeable.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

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
            // The 20-byte SHA-1 digest becomes an ObjectId, whose name is its lowercase hex form.
            return ObjectId.fromRaw(digest.digest()).name();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new empty directory beside the given one, named after it.
     */
    public static File createTempDirectory(File directory) {
        // The absolute form keeps the parent from being null for a relative name.
        final File parent = directory.getAbsoluteFile().getParentFile();
        try {
            Files.createDirectories(parent.toPath());
            return Files.createTempDirectory(parent.toPath(), directory.getName() + ".").toFile();
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to create a temporary directory in '%s'", parent), e);
        }
    }

    /**
     * Drops "." and resolved ".." segments and a trailing '/': "/a/./b/../c/" gives "/a/c".
     */
    public static String normalizePath(String path) {
        // Separators are turned to '/' on Windows. A path that normalizes to nothing, such as
        // "a/..", gives ".".
        final String normalized = Paths.get(path).normalize().toString().replace(File.separatorChar, '/');
        return normalized.isEmpty() ? "." : normalized;
    }

    /**
     * The path of path as seen from the directory target, both '/' paths: "/a/b/x.jar" from "/a/c"
     * gives "../b/x.jar".
     */
    public static String relativePath(String path, String target) {
        // Both paths must be absolute or both relative, or relativize throws
        // IllegalArgumentException; equal paths give an empty string.
        return Paths.get(normalizePath(target)).relativize(Paths.get(normalizePath(path))).toString().replace(File.separatorChar, '/');
    }
}
