/*
 * Collects the settings for one named configuration through chained setters, then hands the whole
 * builder to ConfigDefinition in build(). The constructor seeds the same flag defaults that
 * TranslatorSettings falls back to when a key is absent: strict and verbose off, and cached,
 * readOnly and enabled on. setTimeout and setPrefix return void, so they cannot sit inside a
 * setter chain.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.sync.TranslationLayout;

public class ConfigBuilder {

    private final String name;
    private String label;
    private TranslationLayout kind;
    private File baseFile;
    private ValueResolver resolver;
    private String prefix;
    private boolean strict;
    private boolean cached;
    private boolean readOnly;
    private boolean verbose;
    private boolean enabled;

    /**
     * Holds the raw strings passed to addEntry in call order, duplicates included.
     */
    private final List entries = new ArrayList();
    private long timeout;

    public ConfigBuilder(String name) {
        this.name = name;

        strict = false;
        cached = true;
        readOnly = true;
        verbose = false;
        enabled = true;
        // getTimeout returns -1 until setTimeout is called.
        timeout = -1;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public ConfigBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public TranslationLayout getKind() {
        return kind;
    }

    public ConfigBuilder setKind(TranslationLayout kind) {
        this.kind = kind;
        return this;
    }

    public ConfigBuilder addEntry(String entryString) {
        entries.add(entryString);
        return this;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in the builder and in
     * any later build().
     */
    public List getEntries() {
        return entries;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public File getBaseFile() {
        return baseFile;
    }

    public ConfigBuilder setBaseFile(File baseFile) {
        this.baseFile = baseFile;
        return this;
    }

    public ValueResolver getResolver() {
        return resolver;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public ConfigBuilder setResolver(ValueResolver resolver) {
        this.resolver = resolver;
        return this;
    }

    public boolean isStrict() {
        return strict;
    }

    public ConfigBuilder setStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean isCached() {
        return cached;
    }

    public ConfigBuilder setCached(boolean cached) {
        this.cached = cached;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public ConfigBuilder setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ConfigBuilder setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConfigBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Each call creates a new ConfigDefinition from this builder's current state.
     */
    public ConfigDefinition build() {
        return new ConfigDefinition(this);
    }
}
