/*
 * Adapts a DaemonHook to Callable: call delegates straight to loadRefs, returning its list of refs
 * or letting its TranslatorException escape.
 */
package org.tmatesoft.translator.hook;

import java.util.List;
import java.util.concurrent.Callable;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * <code>ProcessListCallable</code> runs {@link DaemonHook#loadRefs()} as a job.
 */
class ProcessListCallable implements Callable {
    final DaemonHook hook;

    ProcessListCallable(DaemonHook hook) {
        this.hook = hook;
    }

    public List call() throws TranslatorException {
        return hook.loadRefs();
    }
}
