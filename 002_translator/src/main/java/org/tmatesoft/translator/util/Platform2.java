package org.tmatesoft.translator.util;

/**
 * The operating system a hook script is generated for; the id names the per-platform template
 * directory.
 */
public enum Platform2 {
    WINDOWS("windows"), CYGWIN("cygwin"), LINUX("linux"), OSX("osx");

    private final String id;

    Platform2(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
