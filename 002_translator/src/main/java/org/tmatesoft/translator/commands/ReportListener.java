/*
 * Declares the callbacks a command uses to report its start, end, paths, completion, abort and
 * rollback, along with a shared no-op instance.
 */
package org.tmatesoft.translator.commands;

import java.io.File;
import java.util.List;

public interface ReportListener {

    ReportListener NO_OP = new NoOpReportListener();

    void begin();

    void end();

    void onFinish();

    void addPaths(List paths);

    void complete(File file);

    void abort(File file);

    void rollback();
}
