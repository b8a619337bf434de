/*
 * Manages a pid file through which a launched background translation process passes its
 * DaemonInfo, together with a sibling lock file. The writer stores the info in a temporary file in
 * the same directory and renames it into place, so the pid file name never refers to a partly
 * written file. The waiting side polls until the file is readable, then rereads while the info is
 * invalid. Read problems are logged and give a placeholder info, while write and timeout failures
 * raise TranslatorException.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class PidFile {
  
  /**
   * Poll every 10 ms, stop 1500 ms after the wait start, and wait 500 ms before each reread of
   * invalid info.
   */
  private static final int POLL_INTERVAL_MILLIS = 10;
  private static final int WAIT_TIMEOUT_MILLIS = 1500;
  private static final int RETRY_DELAY_MILLIS = 500;
  
  private File pidFile;

  /**
   * Canonicalizing makes the path absolute, so getParentFile yields the containing directory even
   * for a bare name such as 'x.pid'.
   */
  public PidFile(File pidFile) throws TranslatorException {
    try {
      this.pidFile = pidFile.getCanonicalFile();
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    }
  }

  public boolean isPidFileReadable() {
    return getPidFile().isFile() && getPidFile().canRead();
  }

  public void deletePidFile() {
    try {
      SVNFileUtil.deleteFile(getPidFile());
      ErrorLogger.getInstance().log("Pid file '%s' deleted.", getPidFile());
    } catch (SVNException e) {
      ErrorLogger.getInstance().log(e, "Failed to delete pid file '%s'.", getPidFile());
    }
  }

  /**
   * The deadline counts from the caller's waitStart, not from this call. With a waitStart of 1000
   * the polling stops at 2500, and if that time has already passed, no polling happens.
   */
  public DaemonInfo waitForDaemonInfo(long waitStart) throws TranslatorException {
    long currentTime = System.currentTimeMillis();
    long waitTimeout = waitStart + WAIT_TIMEOUT_MILLIS;
    while (!isPidFileReadable() && currentTime < waitTimeout) {
      try {
        Thread.sleep(POLL_INTERVAL_MILLIS);
      } catch (InterruptedException e) {
        ErrorLogger.getInstance().log(e);
      }
      currentTime = System.currentTimeMillis();
    }
    if (isPidFileReadable()) {
      DaemonInfo info = readDaemonInfo();
      // Two rereads at most, so info that stays invalid is returned as it is after about 1000 ms
      // more.
      int retries = 2;
      while (!info.isValid() && retries > 0) {
        try {
          Thread.sleep(RETRY_DELAY_MILLIS);
          info = readDaemonInfo();
        } catch (InterruptedException e) {
          ErrorLogger.getInstance().log(e);
        }
        retries--;
      }
      return info;
    } else {
      throw TranslatorException.create("Failed to launch background translation process: " +
              "timeout waiting for pid file '%s'.", getPidFile());
    }
  }

  public DaemonInfo writeDaemonInfo(DaemonInfo info, long timeLimit) throws TranslatorException {
    Writer writer = null;
    File tempFile;
    // the info is written into a temporary file first and then renamed over the pid file
    try {
      File dir = getPidDirectory();
      String prefix = String.format("%s.", ProductInfo.getInstance().getName());
      tempFile = File.createTempFile(prefix, ".pid", dir);
      writer = createWriter(tempFile);
      info.write(writer);
      ErrorLogger.getInstance().log("'%s' was written into temporary file '%s'", info, tempFile);
    } catch (IOException e) {
      ErrorLogger.getInstance().log(e);
      throw TranslatorException.wrap(e);
    } finally {
      closeQuietly(writer);
    }
    // Checked only once the temporary file is complete. If the write took too long, the temporary
    // file is removed and the existing pid file stays as it was.
    long now = System.currentTimeMillis();
    if (now > timeLimit) {
      tempFile.delete();
      throw TranslatorException.create("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s", getPidFile(), now, timeLimit);
    }
    publishPidFile(tempFile);
    // Returns what is read back from the published file, not the info that was passed in.
    return readDaemonInfo();
  }

  public DaemonInfo readDaemonInfo() {
    BufferedReader reader = null;
    // Placeholder of -1, -1 and null. A missing file returns it unchanged, and an IOException is
    // only logged.
    DaemonInfo info = new DaemonInfo(-1, -1, null);
    if (!getPidFile().exists()) {
      ErrorLogger.getInstance().log("Pid file does not exist: %s", getPidFile());
      return info;
    }
    try {
      reader = createReader(getPidFile());
      info.read(reader);
      ErrorLogger.getInstance().log("Daemon info %s from file '%s'", info, getPidFile());
    } catch (IOException e) {
      ErrorLogger.getInstance().log(e);
    } finally {
      closeQuietly(reader);
    }
    return info;
  }

  public LockFile acquireLock() throws TranslatorException {
    File lockFile = deriveLockFile(pidFile);
    return LockFile.acquire(lockFile);
  }
  
  public LockFile openLock() {
    File lockFile = deriveLockFile(pidFile);
    return LockFile.open(lockFile);
  }
  
  /**
   * Replaces the last extension with '.lock' or appends it: 'daemon.pid' becomes 'daemon.lock',
   * 'a.b.pid' becomes 'a.b.lock', and 'daemon' becomes 'daemon.lock'.
   */
  public static File deriveLockFile(File pidFile) {
    File dir = pidFile.getParentFile();
    String name = pidFile.getName();
    String lockName;
    int dot = name.lastIndexOf(".");
    if (dot < 0) {
      lockName = name + ".lock";
    } else {
      lockName = name.substring(0, dot) + ".lock";
    }
    return new File(dir, lockName);
  }

  private void publishPidFile(File tempFile) {
    // A failed delete is only logged, so the rename that follows decides whether publishing
    // succeeds.
    deletePidFile();
    try {
      SVNFileUtil.rename(tempFile, getPidFile());
    } catch (SVNException e) {
      ErrorLogger.getInstance().log(e);
      throw TranslatorException.wrap(e);
    }
    ErrorLogger.getInstance().log("'%s' renamed to '%s'", tempFile, getPidFile());
  }

  private Writer createWriter(File writerFile) throws IOException {
    return new FileWriter(writerFile);
  }

  private BufferedReader createReader(File readerFile) throws FileNotFoundException {
    return new BufferedReader(new FileReader(readerFile));
  }

  /**
   * Accepts null, as when opening the stream failed, and logs close errors instead of throwing
   * them.
   */
  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        ErrorLogger.getInstance().log(e);
      }
    }
  }

  public File getPidFile() {
    return pidFile;
  }

  public File getPidDirectory() {
    return getPidFile().getParentFile();
  }

  /**
   * Ends a session with the pid file. Nothing stays open between calls, so nothing is left to
   * release.
   */
  public void close() {
  }

}
