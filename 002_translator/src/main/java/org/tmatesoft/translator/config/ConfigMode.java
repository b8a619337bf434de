/*
 * Lists the line-ending translation modes, each with the text it is written as in a config.
 */
package org.tmatesoft.translator.config;

/**
 * How line endings are translated.
 */
public enum ConfigMode {

    AUTO("auto");

    private final String value;

    ConfigMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
