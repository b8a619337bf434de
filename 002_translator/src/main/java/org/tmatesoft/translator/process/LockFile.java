/*
 * Holds an exclusive lock through an open read-write channel on the file. acquire blocks until the
 * lock is granted and throws on failure, while open tries once and returns null instead. Both
 * create missing parent directories first. The lock lives only while its RandomAccessFile stays
 * open, so release unlocks and then closes it, after which the object can't be used again.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * An exclusive lock on a file, held by this process until release. The file itself stays.
 */
public class LockFile {

    private final File file;
    /**
     * Kept open for as long as the lock is held, because closing its channel ends the lock.
     */
    private final RandomAccessFile raf;
    private final FileLock lock;

    private LockFile(File file, RandomAccessFile raf, FileLock lock) {
        this.file = file;
        this.raf = raf;
        this.lock = lock;
    }

    /**
     * Waits until the lock is free.
     */
    public static LockFile acquire(File file) throws TranslatorException {
        try {
            final RandomAccessFile raf = openFile(file);
            return new LockFile(file, raf, raf.getChannel().lock());
        } catch (IOException | OverlappingFileLockException e) {
            throw TranslatorException.wrapWithMessage(e, "Failed to lock '%s'", file);
        }
    }

    /**
     * Null when another holder has the lock or the file can't be opened.
     */
    public static LockFile open(File file) {
        RandomAccessFile raf = null;
        try {
            raf = openFile(file);
            final FileLock lock = raf.getChannel().tryLock();
            if (lock != null) {
                return new LockFile(file, raf, lock);
            }
        } catch (IOException | OverlappingFileLockException e) {
            ErrorLogger.getInstance().log(e, "Failed to lock '%s'", file);
        }
        // Reached when tryLock gave null or when opening failed; raf is still null if the file
        // never opened.
        closeQuietly(raf);
        return null;
    }

    private static RandomAccessFile openFile(File file) throws IOException {
        // getParentFile is null for a bare file name, so the file needs a path with a directory
        // part.
        file.getParentFile().mkdirs();
        return new RandomAccessFile(file, "rw");
    }

    public boolean release() {
        try {
            lock.release();
            return true;
        } catch (IOException e) {
            ErrorLogger.getInstance().log(e, "Failed to unlock '%s'", file);
            return false;
        } finally {
            // Runs even when release failed, so the file handle never outlives the call.
            closeQuietly(raf);
        }
    }

    private static void closeQuietly(RandomAccessFile raf) {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
    }

    @Override
    public String toString() {
        return "lock on " + file;
    }
}
