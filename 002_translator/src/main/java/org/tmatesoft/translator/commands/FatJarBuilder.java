/*
 * Collects jar files in the order of add. build then copies every entry of each into a new zip at
 * the target file, and the first jar to hold a name wins. It returns FileUtil.checksum of the
 * finished file. The stream is kept in a field so close can release it after a failure.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Merges jar files into one jar. An entry already taken from an earlier jar, the manifest
 * included, is skipped in the later ones.
 */
public class FatJarBuilder {

    private final File file;
    private final List jars = new ArrayList();
    private ZipOutputStream out;

    public FatJarBuilder(File file) {
        this.file = file;
    }

    public void add(File jar) {
        jars.add(jar);
    }

    /**
     * Writes the jar and returns its checksum.
     */
    public String build() throws TranslatorException {
        final Set names = new HashSet();
        try {
            out = new ZipOutputStream(new FileOutputStream(file));
            for (Iterator iterator = jars.iterator(); iterator.hasNext(); ) {
                try (ZipFile jar = new ZipFile((File) iterator.next())) {
                    for (Enumeration entries = jar.entries(); entries.hasMoreElements(); ) {
                        final ZipEntry entry = (ZipEntry) entries.nextElement();
                        // A false result from add means the name was already written. For example,
                        // when two jars both hold META-INF/MANIFEST.MF, only the first jar's copy
                        // is kept.
                        if (!names.add(entry.getName())) {
                            continue;
                        }
                        // A fresh ZipEntry carries only the name, so the source entry's time, size
                        // and compression settings are not copied; the output stream's defaults
                        // apply.
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        try (InputStream in = jar.getInputStream(entry)) {
                            in.transferTo(out);
                        }
                        out.closeEntry();
                    }
                }
            }
            // Closing inside the try makes a failure while finishing the zip surface as
            // IOException and get wrapped with the file name.
            out.close();
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Cannot write '%s'", file);
        } finally {
            // Runs on success too. Closing quietly after the explicit close is harmless, and it
            // nulls the field.
            close();
        }
        // The checksum is computed only after the zip has been fully written and closed.
        return FileUtil.checksum(file);
    }

    public void close() {
        FileUtil.closeQuietly(out);
        out = null;
    }
}
