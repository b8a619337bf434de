/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.io.ISVNEditor;

/**
 * Asks the canceller before each call is handed on to the editor.
 */
public final class SVNCancellableEditor {

    private SVNCancellableEditor() {
    }

    public static ISVNEditor newInstance(final ISVNEditor editor, final ISVNCanceller canceller, final Logger log) {
        if (canceller == null) {
            return editor;
        }
        return (ISVNEditor) Proxy.newProxyInstance(ISVNEditor.class.getClassLoader(), new Class[] {ISVNEditor.class},
                (proxy, method, args) -> {
                    canceller.checkCancelled();
                    if (log != null) {
                        log.log(Level.FINEST, "editor: {0}", method.getName());
                    }
                    try {
                        return method.invoke(editor, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
