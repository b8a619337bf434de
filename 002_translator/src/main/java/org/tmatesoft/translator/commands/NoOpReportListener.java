/*
 * Gives every ReportListener callback an empty body; a subclass such as MappingRules overrides
 * only the callbacks it needs.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.List;

/**
 * A ReportListener that reports nothing.
 */
class NoOpReportListener implements ReportListener {

    public void begin() {
    }

    public void end() {
    }

    public void onFinish() {
    }

    public void addPaths(List paths) {
    }

    public void complete(File file) {
    }

    public void abort(File file) {
    }

    public void rollback() {
    }
}
