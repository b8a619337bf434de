/*
 * Maps each file edit onto the target editor by passing its path through
 * CommitTranslator.translateEntry. A null translation means the file lies outside the section, and
 * the call is then dropped. Otherwise the same call goes to translator.getTarget() with the
 * translated path. The path is translated again on every call, and no per-file state is kept. A
 * file's add or open, its delta calls and its close therefore meet the same target only while
 * translateEntry answers alike for the same path.
 */
package lib.core.base.engine.model.editor;

import java.io.OutputStream;

import lib.core.base.engine.model.RemoteLocation;
import lib.core.base.engine.model.RepositorySession;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Hands on the file edits under the section, with paths relative to it; a copy source outside the
 * section makes a plain add.
 */
public class FileEditor {

    private final CommitTranslator translator;

    public FileEditor(CommitTranslator translator, RepositorySession session, RemoteLocation location,
            boolean removeHtmlTags, boolean appendSvnInfo, boolean amendTracNumbers) {
        this.translator = translator;
    }

    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            // A null copyFromPath stays null. A copy source whose translation is null also gives
            // null.
            String copySource = copyFromPath == null ? null : translator.translateEntry(copyFromPath);
            // With no translated source the revision is replaced by -1. For example, addFile(p, s,
            // 5) with s translating to null becomes addFile(target, null, -1), a plain add.
            translator.getTarget().addFile(target, copySource, copySource == null ? -1 : copyFromRevision);
        }
    }

    void openFile(String path, long revision) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().openFile(target, revision);
        }
    }

    void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().changeFileProperty(target, name, value);
        }
    }

    void applyTextDelta(String path, String baseChecksum) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().applyTextDelta(target, baseChecksum);
        }
    }

    /** Null for a file outside the section: its text goes nowhere. */
    OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws SVNException {
        // The window itself is handed on untouched; only the path changes.
        String target = translator.translateEntry(path);
        return target == null ? null : translator.getTarget().textDeltaChunk(target, window);
    }

    void textDeltaEnd(String path) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().textDeltaEnd(target);
        }
    }

    /**
     * The checksum is passed on as received, so it must match the text the target has built from
     * the forwarded deltas.
     */
    void closeFile(String path, String checksum) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().closeFile(target, checksum);
        }
    }

    void absentFile(String path) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().absentFile(target);
        }
    }
}
