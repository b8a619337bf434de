package org.tmatesoft.translator.commands;

/**
 * Remembers whether a configuration has begun writing files, so that a failure rolls them back.
 */
public class MappingRules extends NoOpReportListener {

    private boolean configured;

    @Override
    public void begin() {
        configured = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void reset() {
        configured = false;
    }
}
