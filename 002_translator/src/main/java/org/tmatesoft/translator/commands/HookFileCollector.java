package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The jar files a hook script puts on its class path: each location is a jar, a directory of jars
 * or a path list, resolved against the repository directory.
 */
public class HookFileCollector {

    private final List classPaths;

    private HookFileCollector(List classPaths) {
        this.classPaths = classPaths;
    }

    public static HookFileCollector create(File baseDir, String location) {
        final List classPaths = new ArrayList();
        classPaths.add(ClassPath.parse(baseDir, location));
        return new HookFileCollector(classPaths);
    }

    public static HookFileCollector collect(File baseDir, List locations) {
        final List classPaths = new ArrayList();
        for (Iterator iterator = locations.iterator(); iterator.hasNext(); ) {
            classPaths.add(ClassPath.parse(baseDir, (String) iterator.next()));
        }
        return new HookFileCollector(classPaths);
    }

    /**
     * Entries under workDir come relative to hooksDir, the others absolute, as in
     * {@link ClassPath#relativize(File, File)}.
     */
    public Collection getClassPathEntries(File workDir, File hooksDir) {
        final List entries = new ArrayList();
        for (Iterator iterator = classPaths.iterator(); iterator.hasNext(); ) {
            entries.addAll(((ClassPath) iterator.next()).relativize(workDir, hooksDir));
        }
        return entries;
    }
}
