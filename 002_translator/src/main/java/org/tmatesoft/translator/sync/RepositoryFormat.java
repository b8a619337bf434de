/*
 * Wraps an integer repository format version stored in a small file whose first line holds the
 * number. A path that is not a regular file reads as format 0, and writing format 0 deletes the
 * file, so the two states match. Read and write failures are rethrown as TranslatorException
 * through sneakyThrow without being declared. Formats compare and hash by version alone. DEFAULT
 * is a mutable static taken from ProductInfo and can be replaced through setDefault.
 */
package org.tmatesoft.translator.sync;

import lib.shaded.core.common.errors.FileOperationException;

import java.io.File;

import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryFormat implements Comparable {

    public static RepositoryFormat DEFAULT = ProductInfo.getInstance().getDefaultFormat();

    public static void setDefault(RepositoryFormat format) {
        DEFAULT = format;
    }

    private final int version;

    public RepositoryFormat(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RepositoryFormat that = (RepositoryFormat) obj;

        if (version != that.version) return false;

        return true;
    }

    public int hashCode() {
        return version;
    }

    public String toString() {
        return String.valueOf(version);
    }

    /**
     * <p>
     * Writes the format number to the file; a zero format deletes the file instead.
     * </p>
     *
     * @param location file to write format number
     */
    public void write(File location) {
        if (version == 0) {
            try {
                FileUtil.deleteFile(location);
            } catch (FileOperationException e) {
                throw sneakyThrow(TranslatorException.wrap(e));
            }
            return;
        }

        FileUtil.mkdirs(location.getParentFile());

        try {
            // Writes the number followed by a newline, so version 3 becomes the bytes of "3\n".
            // Parent directories are created first.
            FileUtil.writeBytes(location, (getVersion() + "\n").getBytes());
        } catch (FileOperationException e) {
            throw sneakyThrow(TranslatorException.wrap(e));
        }
    }

    public boolean isUpgradeRequired(RepositoryFormat format) {
        return false;
    }

    /**
     * A path that is not a regular file gives format 0. An empty file, an unreadable file or a
     * first line that is not a number throws TranslatorException.
     */
    public static RepositoryFormat read(File location) {
        try {
            if (!location.isFile()) {
                return new RepositoryFormat(0);
            }

            byte[] data = FileUtil.readBytes(location);
            String line = firstLine(new String(data));

            if (line == null) {
                throw sneakyThrow(formatError(null, location));
            }

            // Surrounding whitespace is trimmed, so "3\r" and " 3 " both parse as 3.
            int format = Integer.parseInt(line.trim());

            return new RepositoryFormat(format);
        } catch (FileOperationException e) {
            throw sneakyThrow(formatError(e, location));
        } catch (NumberFormatException e) {
            throw sneakyThrow(formatError(e, location));
        }
    }

    private static String firstLine(String data) {
        String[] lines = data.split("\n");

        if (lines == null || lines.length == 0) {
            return null;
        }
        return lines[0];
    }

    private static TranslatorException formatError(Throwable e, File location) {
        String text = String.format("Unable to read repository format file '%s': it's content should be a single number.", location);

        if (e == null) {
            return TranslatorException.create(text);
        }
        return TranslatorException.withCause(e, text);
    }

    public int compareTo(Object o) {
        return compareVersion((RepositoryFormat) o);
    }

    /**
     * A null argument sorts below this format. Otherwise the result is the plain difference; for
     * example, 5 against 3 gives 2.
     */
    public int compareVersion(RepositoryFormat version) {
        if (version == null) {
            return 1;
        }
        return this.version - version.version;
    }

    public boolean isDefault() {
        return DEFAULT.equals(this);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type is never produced. It only lets callers write throw
        // sneakyThrow(...) so the branch ends there.
        throw (T) thrown;
    }
}
