package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lib.shaded.core.common.errors.FileOperationException;

/**
 * File helpers of the program. Failures are thrown as FileOperationException.
 */
public class FileUtil {

    /**
     * Deletes the file, or the directory with everything in it; a missing file is no error.
     */
    public static void deleteTree(File file) {
        if (file == null || !file.exists() && !Files.isSymbolicLink(file.toPath())) {
            return;
        }
        final File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        deleteFile(file);
    }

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
        return files == null ? new File[0] : files;
    }

    public static void mkdirs(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileOperationException(String.format("Failed to create directory '%s'", dir), null);
        }
    }

    public static void copy(File source, File target) {
        try {
            mkdirs(target.getAbsoluteFile().getParentFile());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw new FileOperationException(String.format("Failed to copy '%s' to '%s'", source, target), e);
        }
    }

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

    /**
     * Adds to the list the entries of dir, down to depth levels (0: dir itself, -1: no limit),
     * that can't be written; files count only when withFiles is set.
     */
    public static void collectFiles(File dir, int depth, boolean withFiles, List list) {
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
}
