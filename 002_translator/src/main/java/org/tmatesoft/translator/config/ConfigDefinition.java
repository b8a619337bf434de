package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.sync.TranslationLayout;

/**
 * One section of the translation settings as a ConfigBuilder made it: the builder's values when
 * build was called, the entries copied, so later changes to the builder leave it as it is.
 */
public class ConfigDefinition {

    private final String name;
    private final String label;
    private final TranslationLayout kind;
    private final File baseFile;
    private final ValueResolver resolver;
    private final String prefix;
    private final boolean strict;
    private final boolean cached;
    private final boolean readOnly;
    private final boolean verbose;
    private final boolean enabled;
    private final List entries;
    private final long timeout;

    ConfigDefinition(ConfigBuilder builder) {
        this.name = builder.getName();
        this.label = builder.getLabel();
        this.kind = builder.getKind();
        this.baseFile = builder.getBaseFile();
        this.resolver = builder.getResolver();
        this.prefix = builder.getPrefix();
        this.strict = builder.isStrict();
        this.cached = builder.isCached();
        this.readOnly = builder.isReadOnly();
        this.verbose = builder.isVerbose();
        this.enabled = builder.isEnabled();
        this.entries = Collections.unmodifiableList(new ArrayList(builder.getEntries()));
        this.timeout = builder.getTimeout();
    }
}
