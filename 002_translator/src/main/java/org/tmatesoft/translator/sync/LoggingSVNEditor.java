/*
 * Wraps an ISVNEditor so that each editor callback is first written to ErrorLogger with its
 * arguments and then forwarded unchanged to the delegate. The delegate may be null; then calls are
 * only logged, and the two methods with results return null. closeDir, closeEdit and abortEdit go
 * through trace without arguments, while every other callback uses log with a printf-style format.
 * Exceptions from the delegate are neither caught nor wrapped, so the wrapped editor keeps its own
 * call order and error behaviour.
 */
package org.tmatesoft.translator.sync;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.translator.logging.ErrorLogger;

public class LoggingSVNEditor implements ISVNEditor {

    /**
     * Checked for null before every forwarded call, so a null delegate turns the class into a pure
     * record of the edit sequence.
     */
    private ISVNEditor delegate;

    public LoggingSVNEditor(ISVNEditor delegate) {
        this.delegate = delegate;
    }

    public void applyTextDelta(String path, String base) throws SVNException {
        // The message is logged before forwarding, so it appears even when the delegate then
        // throws.
        ErrorLogger.getInstance().log("applyTextDelta(%s, %s)", path, base);
        if (delegate != null) {
            delegate.applyTextDelta(path, base);
        }
    }

    /**
     * Hands back the delegate's stream so the caller writes delta data straight to it. With no
     * delegate the caller receives null and has nowhere to write.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diff) throws SVNException {
        ErrorLogger.getInstance().log("textDeltaChunk(%s)", path);
        if (delegate != null) {
            return delegate.textDeltaChunk(path, diff);
        }
        return null;
    }

    public void textDeltaEnd(String path) throws SVNException {
        ErrorLogger.getInstance().log("textDeltaEnd(%s)", path);
        if (delegate != null) {
            delegate.textDeltaEnd(path);
        }
    }

    public void targetRevision(long revision) throws SVNException {
        // The long is autoboxed for the %s format; for example, revision 42 logs as
        // "targetRevision(42)".
        ErrorLogger.getInstance().log("targetRevision(%s)", revision);
        if (delegate != null) {
            delegate.targetRevision(revision);
        }
    }

    public void openRoot(long revision) throws SVNException {
        ErrorLogger.getInstance().log("openRoot(%s)", revision);
        if (delegate != null) {
            delegate.openRoot(revision);
        }
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        ErrorLogger.getInstance().log("deleteEntry(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.deleteEntry(path, revision);
        }
    }

    public void absentDir(String path) throws SVNException {
        ErrorLogger.getInstance().log("absentDir(%s)", path);
        if (delegate != null) {
            delegate.absentDir(path);
        }
    }

    public void absentFile(String path) throws SVNException {
        ErrorLogger.getInstance().log("absentFile(%s)", path);
        if (delegate != null) {
            delegate.absentFile(path);
        }
    }

    public void addDir(String path, String from, long rev) throws SVNException {
        // The copy source and revision are logged as given, so a plain add shows whatever null or
        // sentinel values the caller passed.
        ErrorLogger.getInstance().log("addDir(%s, %s, %s)", path, from, rev);
        if (delegate != null) {
            delegate.addDir(path, from, rev);
        }
    }

    public void openDir(String path, long revision) throws SVNException {
        ErrorLogger.getInstance().log("openDir(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openDir(path, revision);
        }
    }

    public void changeDirProperty(String name, SVNPropertyValue prop) throws SVNException {
        // Only the property name and value are logged, since the method receives no path; the
        // value is printed through its string form.
        ErrorLogger.getInstance().log("changeDirProperty(%s, %s)", name, prop);
        if (delegate != null) {
            delegate.changeDirProperty(name, prop);
        }
    }

    public void closeDir() throws SVNException {
        // Uses trace instead of log, as closeEdit and abortEdit do, so the calls that end a scope
        // or the edit are recorded through a separate ErrorLogger method.
        ErrorLogger.getInstance().trace("closeDir()");
        if (delegate != null) {
            delegate.closeDir();
        }
    }

    public void addFile(String path, String from, long rev) throws SVNException {
        ErrorLogger.getInstance().log("addFile(%s, %s, %s)", path, from, rev);
        if (delegate != null) {
            delegate.addFile(path, from, rev);
        }
    }

    public void openFile(String path, long revision) throws SVNException {
        ErrorLogger.getInstance().log("openFile(%s, %s)", path, revision);
        if (delegate != null) {
            delegate.openFile(path, revision);
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue prop) throws SVNException {
        ErrorLogger.getInstance().log("changeFileProperty(%s, %s, %s)", path, name, prop);
        if (delegate != null) {
            delegate.changeFileProperty(path, name, prop);
        }
    }

    public void closeFile(String path, String rev) throws SVNException {
        ErrorLogger.getInstance().log("closeFile(%s, %s)", path, rev);
        if (delegate != null) {
            delegate.closeFile(path, rev);
        }
    }

    /**
     * Returns the delegate's commit info, or null when there is no delegate.
     */
    public SVNCommitInfo closeEdit() throws SVNException {
        ErrorLogger.getInstance().trace("closeEdit");
        if (delegate != null) {
            return delegate.closeEdit();
        }
        return null;
    }

    public void abortEdit() throws SVNException {
        ErrorLogger.getInstance().trace("abortEdit()");
        if (delegate != null) {
            delegate.abortEdit();
        }
    }
}
