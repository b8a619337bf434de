/*
 * Renders a stored config as text, then passes that text through a text format before returning
 * it.
 */
package org.tmatesoft.translator.config;

import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.translator.util.TextFormat;

/**
 * Renders a config as text in the given format.
 */
public class ConfigWriter {

    private final StoredConfig config;
    private final TextFormat format;

    public ConfigWriter(StoredConfig config, TextFormat format) {
        this.config = config;
        this.format = format;
    }

    public String toText() {
        // Reads the config's text at call time, so changes made to the config show on the next
        // call.
        return format.apply(config.toText());
    }
}
