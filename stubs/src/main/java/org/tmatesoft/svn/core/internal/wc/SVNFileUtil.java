/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/** File operations; IO failures come as SVNException with Subversion's IO error code. */
public final class SVNFileUtil {

    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private static final int IO_ERROR = 720000;

    private SVNFileUtil() {
    }

    /** Moves src over dst, replacing it. */
    public static void rename(File src, File dst) throws SVNException {
        try {
            try {
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw ioError("Can't move '" + src + "' to '" + dst + "'", e);
        }
    }

    /** Deletes a file or an empty directory; true when something was deleted. */
    public static boolean deleteFile(File file) throws SVNException {
        try {
            return file != null && Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw ioError("Can't remove '" + file + "'", e);
        }
    }

    /** Creates a new empty file dir/name+suffix, or dir/name.N+suffix when that exists. */
    public static File createUniqueFile(File dir, String name, String suffix, boolean useUUID) throws SVNException {
        try {
            for (int i = 0; ; i++) {
                File file = new File(dir, name + (i == 0 ? "" : "." + i) + suffix);
                if (file.createNewFile()) {
                    return file;
                }
            }
        } catch (IOException e) {
            throw ioError("Can't create a file in '" + dir + "'", e);
        }
    }

    /** Writes text in the given encoding, or the platform's when it is null, making missing parent directories. */
    public static void writeToFile(File file, String contents, String encoding) throws SVNException {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), contents.getBytes(encoding == null ? Charset.defaultCharset() : Charset.forName(encoding)));
        } catch (IOException e) {
            throw ioError("Can't write '" + file + "'", e);
        }
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    public static void copyFile(File src, File dst, boolean safe) throws SVNException {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw ioError("Can't copy '" + src + "' to '" + dst + "'", e);
        }
    }

    /** Copies the directory src into dst (created when missing), merging with what is there. */
    public static void copy(File src, File dst, boolean safe, boolean copyAdminDirectories) throws SVNException {
        if (!src.isDirectory()) {
            copyFile(src, dst, safe);
            return;
        }
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw ioError("Can't create directory '" + dst + "'", null);
        }
        for (File child : src.listFiles()) {
            copy(child, new File(dst, child.getName()), safe, copyAdminDirectories);
        }
    }

    public static InputStream openFileForReading(File file) throws SVNException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw ioError("Can't open '" + file + "'", e);
        }
    }

    public static void closeFile(InputStream stream) {
        closeQuietly(stream);
    }

    public static void closeFile(OutputStream stream) {
        closeQuietly(stream);
    }

    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // closing is best effort
        }
    }

    /** Executable for everyone who may read the file. */
    public static void setExecutable(File file, boolean executable) {
        file.setExecutable(executable, false);
    }

    /** Deletes dir's contents, and dir itself when deleteDir is set; null is ignored. */
    public static void deleteAll(File dir, boolean deleteDir) {
        if (dir == null) {
            return;
        }
        File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child, true);
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    /** A new empty directory inside parent (the system's temp directory when null). */
    public static File createTempDirectory(File parent) throws SVNException {
        try {
            if (parent == null) {
                return Files.createTempDirectory("svn").toFile();
            }
            Files.createDirectories(parent.toPath());
            return Files.createTempDirectory(parent.toPath(), "svn").toFile();
        } catch (IOException e) {
            throw ioError("Can't create a temporary directory in '" + parent + "'", e);
        }
    }

    private static SVNException ioError(String message, IOException cause) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.getErrorCode(IO_ERROR), message + (cause == null ? "" : ": " + cause)));
    }
}
