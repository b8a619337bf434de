/*
 * Static file helpers built on java.nio.file. Methods marked SneakyThrows let an IOException
 * escape without a throws clause. The closeQuietly and rename methods instead swallow the failure
 * or report it as false.
 */
package app.svn.remote;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;

/**
 * File helpers; an I/O failure passes through as the IOException itself.
 */
public final class IoUtil {

  private IoUtil() {
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
        // nothing to do
      }
    }
  }

  @SneakyThrows
  public static long countBytes(InputStream in) {
    byte[] buffer = new byte[8192];
    long count = 0;
    // Stops once read returns no bytes, and leaves the stream open for the caller.
    for (int n; (n = in.read(buffer)) > 0; ) {
      count += n;
    }
    return count;
  }

  @SneakyThrows
  public static byte[] readBytes(File file) {
    return Files.readAllBytes(file.toPath());
  }

  public static byte[] readFile(File file) {
    return readBytes(file);
  }

  @SneakyThrows
  public static void writeBytes(File file, byte[] bytes) {
    // Creates any missing parent directories first, so writing into a new metadata directory
    // works.
    mkdirs(file.getParentFile());
    Files.write(file.toPath(), bytes);
  }

  @SneakyThrows
  public static InputStream openStream(File file) {
    return new FileInputStream(file);
  }

  public static File[] listFiles(File dir) {
    File[] files = dir.listFiles();
    // File.listFiles returns null when dir is not a directory or cannot be read. An empty array
    // lets callers loop without a null check.
    return files == null ? new File[0] : files;
  }

  @SneakyThrows
  public static void mkdirs(File dir) {
    // A null dir, such as getParentFile of a bare name, is ignored. An existing directory is not
    // an error for createDirectories.
    if (dir != null) {
      Files.createDirectories(dir.toPath());
    }
  }

  @SneakyThrows
  public static void copy(File from, File to) {
    mkdirs(to.getParentFile());
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @SneakyThrows
  public static void delete(File file) {
    Files.deleteIfExists(file.toPath());
  }

  public static void deleteRecursively(File file) {
    // Children go first so each directory is empty when it is deleted, and a missing file is no
    // error.
    if (file.isDirectory()) {
      for (File child : listFiles(file)) {
        deleteRecursively(child);
      }
    }
    delete(file);
  }

  /** Renames from to to, retrying up to attempts times (another process may hold the file for a moment). */
  public static boolean rename(File from, File to, int attempts) {
    // Sleeps 10 ms after each failed try, including the last, so attempts=3 waits up to 30 ms
    // before returning false. An attempts value of 0 or less returns false without trying. An
    // interrupt restores the interrupt flag and gives up at once.
    for (int i = 0; i < attempts; i++) {
      if (from.renameTo(to)) {
        return true;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }
}
