package org.tmatesoft.translator.util;

/**
 * What the running program knows of itself, shared by every process in the JVM.
 */
public class TranslatorContext {

    private static final TranslatorContext INSTANCE = new TranslatorContext();

    public static TranslatorContext getInstance() {
        return INSTANCE;
    }
}
