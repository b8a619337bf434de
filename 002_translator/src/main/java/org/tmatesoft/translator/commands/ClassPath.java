/*
 * Holds an ordered list of class-path entries as File objects. The list is built either by
 * splitting a path string on the platform path separator or, for a single name, by collecting the
 * jar files that name points to or contains. The entries can be joined back into one string or
 * turned into paths relative to another directory.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.util.FileUtil;

public class ClassPath {

    /**
     * Splits on the platform separator only; each entry is made absolute against the working
     * directory.
     */
    public static ClassPath parse(String string) {
        return new ClassPath(splitPaths(string));
    }

    /**
     * A string containing the separator is split as in parse(String). Otherwise it names one jar
     * or a directory whose jars are taken, resolved against baseDir when relative.
     */
    public static ClassPath parse(File baseDir, String string) {
        return new ClassPath(parseFiles(baseDir, string));
    }

    private final List files;

    private ClassPath(List files) {
        this.files = files;
    }

    public List getFiles() {
        return files;
    }

    /**
     * Joins entries with ':' on every platform, e.g. [/a/x.jar, /b/y.jar] gives /a/x.jar:/b/y.jar;
     * an empty list gives an empty string.
     */
    public String toPathString() {
        final List files = getFiles();
        if (files.size() == 0) {
            return "";
        }
        if (files.size() == 1) {
            return ((File) files.get(0)).getPath();
        }

        final StringBuilder result = new StringBuilder(((File) files.get(0)).getPath());
        for (int index = 1; index < files.size(); index++) {
            File file = (File) files.get(index);
            result.append(':').append(file.getPath());
        }

        return result.toString();
    }

    @Override
    public String toString() {
        return toPathString();
    }

    /**
     * Returns one string per entry, with '/' as separator. An entry under baseDir is rewritten by
     * FileUtil.relativePath against targetDir, but only when targetDir is also under baseDir;
     * every other entry stays absolute.
     */
    public List relativize(File baseDir, File targetDir) {
        final List paths = new ArrayList  ();

        final String base = FileUtil.normalizePath(baseDir.getAbsolutePath()
                .replace(File.separatorChar, '/'));
        final String target = FileUtil.normalizePath(targetDir.getAbsolutePath()
                .replace(File.separatorChar, '/'));
        for (final Iterator iterator = getFiles().iterator(); iterator.hasNext();) {
            final File file = (File) iterator.next();

            String path = file.getAbsolutePath().replace(File.separatorChar, '/');
            if (SVNPathUtil.isAncestor(base, path)) {
                if (SVNPathUtil.isAncestor(base, target)) {
                    path = FileUtil.relativePath(path, target);
                }
            }

            paths.add(path);
        }

        return paths;
    }

    private static List parseFiles(final File baseDir, final String pathString) {
        if (pathString.contains(File.pathSeparator)) {
            return splitPaths(pathString);
        }
        return findJars(baseDir, pathString);
    }

    private static List splitPaths(String pathString) {
        final List files = new ArrayList  ();

        final StringTokenizer tokens = new StringTokenizer(pathString, File.pathSeparator);
        while (tokens.hasMoreTokens()) {
            final String token = tokens.nextToken();
            // A '.' token stands for the working directory, stored as an absolute path.
            if ("".equals(token) || ".".equals(token)) {
                files.add(new File("").getAbsoluteFile());
            } else {
                files.add(new File(token).getAbsoluteFile());
            }
        }
        return files;
    }

    private static List findJars(final File baseDir, final String fileName) {
        final List jars = new ArrayList  ();
        final File root = new File(fileName);

        // Relative names are resolved against baseDir, not against the working directory.
        final File targetFile = root.isAbsolute() ? root : new File(baseDir, root.getPath());
        final File[] files;
        if (targetFile.isFile()) {
            files = new File[] {targetFile};
        } else if (targetFile.isDirectory()) {
            // listFiles is not recursive, so only jars directly inside the directory are found; a
            // null result is handled by the loop guard.
            files = targetFile.listFiles();
        } else {
            files = null;
        }

        for (int i = 0; files != null && i < files.length; i++) {
            // Only regular files ending in .jar are kept, also when a single file was named, so a
            // named non-jar file yields an empty list.
            if (files[i].isFile() && files[i].getName().endsWith(".jar")) {
                jars.add(files[i]);
            }
        }
        return jars;
    }
}
