/*
 * Forwards every Subversion editor call of a drive to one of the three parts kept by
 * EditorBuilder, fetching the part from the builder anew on each call rather than holding it. The
 * builder's setters therefore have to be called before the drive starts. A part that is still null
 * fails on the first call sent to it. Path-carrying calls go on with the path unchanged; the
 * adapter itself keeps no state but the builder.
 */
package lib.core.base.engine.model.editor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * The Subversion editor of a built translation: the drive's start and end go to the commit
 * handler, directory edits to the directory editor, file edits to the file editor. The root opens
 * as a directory too, at the path "".
 */
public class EditorAdapter implements ISVNEditor {

    private final EditorBuilder builder;

    public EditorAdapter(EditorBuilder builder) {
        this.builder = builder;
    }

    public void targetRevision(long revision) throws SVNException {
        builder.getCommitHandler().targetRevision(revision);
    }

    /**
     * The commit handler sees the root before the directory editor does, and both get the same
     * revision.
     */
    public void openRoot(long revision) throws SVNException {
        builder.getCommitHandler().openRoot(revision);
        // Opening the root as the directory "" makes the driver's final closeDir for the root
        // reach the directory editor like the closeDir of any other directory.
        builder.getDirectoryEditor().openDir("", revision);
    }

    public void deleteEntry(String path, long revision) throws SVNException {
        builder.getDirectoryEditor().deleteEntry(path, revision);
    }

    public void absentDir(String path) throws SVNException {
        builder.getDirectoryEditor().absentDir(path);
    }

    /**
     * Unlike absentDir, which goes to the directory editor, an absent file goes to the file
     * editor.
     */
    public void absentFile(String path) throws SVNException {
        builder.getFileEditor().absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        builder.getDirectoryEditor().addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) throws SVNException {
        builder.getDirectoryEditor().openDir(path, revision);
    }

    /**
     * The call carries no path, so the directory editor must know the directory it applies to from
     * the openDir and addDir calls before it.
     */
    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        builder.getDirectoryEditor().changeDirProperty(name, value);
    }

    public void closeDir() throws SVNException {
        builder.getDirectoryEditor().closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        builder.getFileEditor().addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) throws SVNException {
        builder.getFileEditor().openFile(path, revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws SVNException {
        builder.getFileEditor().changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String checksum) throws SVNException {
        builder.getFileEditor().closeFile(path, checksum);
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        builder.getFileEditor().applyTextDelta(path, baseChecksum);
    }

    /**
     * The stream comes from the file editor as is and may be null for a file outside the section,
     * so the driver writing window data must allow for that.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws SVNException {
        return builder.getFileEditor().textDeltaChunk(path, window);
    }

    public void textDeltaEnd(String path) throws SVNException {
        builder.getFileEditor().textDeltaEnd(path);
    }

    /**
     * The commit info that ends the drive is the one the commit handler builds.
     */
    public SVNCommitInfo closeEdit() throws SVNException {
        return builder.getCommitHandler().closeEdit();
    }

    public void abortEdit() throws SVNException {
        builder.getCommitHandler().abortEdit();
    }
}
