package org.tmatesoft.translator.util;

/**
 * The operating system a hook script is generated for; the id names the per-platform template
 * directory.
 */
public enum Platform {
    WINDOWS("windows"), CYGWIN("cygwin"), LINUX("linux"), OSX("osx");

    private final String id;

    Platform(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
