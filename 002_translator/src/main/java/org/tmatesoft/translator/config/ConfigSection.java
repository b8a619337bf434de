/*
 * Names the sections of config files and shares one instance each for the translator and core
 * sections.
 */
package org.tmatesoft.translator.config;

/**
 * A section of a config file.
 */
public class ConfigSection {

    public static final ConfigSection MAIN = new ConfigSection("translator");
    public static final ConfigSection CORE = new ConfigSection("core");

    private final String name;

    private ConfigSection(String name) {
        this.name = name;
    }

    public static ConfigSection of(String name) {
        // Only the names translator and core return the shared constants, and any other name
        // yields a new instance on each call.
        return MAIN.name.equals(name) ? MAIN : CORE.name.equals(name) ? CORE : new ConfigSection(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
