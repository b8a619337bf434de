package org.tmatesoft.translator.config;

import org.tmatesoft.translator.sync.ProcessConfig;

/**
 * Reads the translation settings of a repository.
 */
public class LogLocations {

    /**
     * The settings in force: the active config that install copied.
     */
    public static LogLocation of(ProcessConfig config) {
        return of(TranslatorSettings.forRepository(config));
    }

    public static LogLocation of(TranslatorSettings settings) {
        if (settings.getConfigFile().isFile()) {
            settings.loadConfig();
        }
        return new LogLocation(settings);
    }
}
