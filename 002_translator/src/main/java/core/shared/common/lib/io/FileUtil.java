package core.shared.common.lib.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.svn.remote.IoUtil;
import core.shared.common.lib.error.FileAccessException;

/**
 * Opening, closing and deleting files; a file that cannot be opened gives FileAccessException.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static InputStream openInputStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new FileAccessException("Cannot read '" + file + "'", e);
        }
    }

    public static OutputStream openOutputStream(File file, boolean append) {
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            throw new FileAccessException("Cannot write '" + file + "'", e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        IoUtil.closeQuietly(closeable);
    }

    public static void deleteAll(File file) {
        IoUtil.deleteRecursively(file);
    }
}
