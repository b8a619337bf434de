/*
 * Collects, as an ISVNEditor, the property changes an SVN diff reports into a ChangeSet, ignoring
 * tree, text and delete events. Directory property events carry no path, so they are filed under
 * currentPath, the last path given to openRoot, addDir, openDir, addFile or openFile. Each
 * property is kept only if isTrackedProperty accepts it, using the owner's settings.
 */
package app.svn.remote;

import app.errors.AppException;
import app.rebase.SvnOptions;
import app.svn.remote.property.SvnProperties;
import app.svn.remote.property.change.ChangeSet;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.SVNLogType;

class DiffEditor implements ISVNEditor {

    private final ChangeSet changes;
    private String currentPath;

    final DiffComputer owner;

    public DiffEditor(DiffComputer owner) {
        this.owner = owner;
        changes = new ChangeSet();
        currentPath = "";
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        currentPath = "";
    }

    public void deleteEntry(String path, long revision) {
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        currentPath = path;
    }

    public void openDir(String path, long revision) {
        currentPath = path;
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        try {
            recordProperty(currentPath, name, value);
        } catch (AppException e) {
            // SVNErrorManager.error throws an SVNException with code UNKNOWN wrapping the
            // AppException, so a failure while recording ends the diff through the editor's own
            // exception type.
            SVNErrorManager
                    .error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), SVNLogType.CLIENT);
        }
    }

    public void closeDir() {
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        currentPath = path;
    }

    public void openFile(String path, long revision) {
        currentPath = path;
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        try {
            recordProperty(path, name, value);
        } catch (AppException e) {
            SVNErrorManager
                    .error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), SVNLogType.CLIENT);
        }
    }

    public void closeFile(String path, String textChecksum) {
    }

    public SVNCommitInfo closeEdit() {
        return null;
    }

    public void abortEdit() {
    }

    public void applyTextDelta(String path, String baseChecksum) {
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return null;
    }

    public void textDeltaEnd(String path) {
    }

    private void recordProperty(String path, String name, SVNPropertyValue value) {
        if (isTrackedProperty(name)) {
            changes.addProperty(path, name, value);
        }
    }

    /**
     * Always dropped: svn:executable, svn:special and svn:mergeinfo. svn:ignore is dropped when
     * ignore handling is on, svn:eol-style and svn:mime-type when text processing is on,
     * svn:externals when externals are on; anything left must pass SvnProperties.isRelevant. For
     * example svn:eol-style with text processing off depends only on isRelevant.
     */
    private boolean isTrackedProperty(String name) {
        SvnOptions opts = owner.getSettings();
        return !("svn:executable".equals(name) || "svn:special".equals(name))
                && (!"svn:ignore".equals(name) || !opts.isIgnoreEnabled())
                && (!"svn:eol-style".equals(name) || !opts.isTextProcessingEnabled())
                && (!"svn:mime-type".equals(name) || !opts.isTextProcessingEnabled())
                && (!"svn:externals".equals(name) || !opts.isExternalsEnabled())
                && !"svn:mergeinfo".equals(name)
                && SvnProperties.isRelevant(name);
    }

    /**
     * Returns the live set, not a copy; further editor events would still change it.
     */
    public ChangeSet getChanges() {
        return changes;
    }
}
