package org.tmatesoft.translator.util;

import org.tmatesoft.translator.commands.ClassPath;

/**
 * What the running program knows of itself, shared by every process in the JVM.
 */
public class TranslatorContext {

    private static final TranslatorContext INSTANCE = new TranslatorContext();

    public static TranslatorContext getInstance() {
        return INSTANCE;
    }

    /**
     * The platform of the running JVM, which the generated hook scripts are written for.
     */
    public Platform2 getPlatform() {
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return Platform2.WINDOWS;
        }
        return os.startsWith("mac") || os.startsWith("darwin") ? Platform2.OSX : Platform2.LINUX;
    }

    public Platform2 getBridge() {
        return getPlatform();
    }

    /**
     * The running program's class path.
     */
    public ClassPath getClassPath() {
        return ClassPath.parse(System.getProperty("java.class.path", ""));
    }
}
