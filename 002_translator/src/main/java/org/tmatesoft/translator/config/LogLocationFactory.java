package org.tmatesoft.translator.config;

import org.tmatesoft.translator.sync.ProcessConfig;

/**
 * Makes the log location of a repository's config: its settings in force.
 */
public class LogLocationFactory {

    public static LogLocation create(ProcessConfig config) {
        return LogLocations.of(config);
    }
}
