package lib.core.base.engine.model.editor;

import java.util.EnumSet;
import java.util.Set;

import lib.core.base.engine.common.CancellationState;
import lib.core.base.engine.common.PathMatcher;
import lib.core.base.engine.model.SectionProperties;

/**
 * The parts of the editor that EditorAdapter drives: the commit handler, the directory and file
 * editors, with the features it was built with.
 */
public class EditorBuilder {

    private final Set<EditorFeature> features = EnumSet.noneOf(EditorFeature.class);
    private FileEditor fileEditor;
    private DirectoryEditor directoryEditor;
    private CommitHandler commitHandler;
    private boolean rootMapped;

    public EditorBuilder(SectionProperties properties, CancellationState state, PathMatcher matcher) {
    }

    public void enable(EditorFeature feature) {
        features.add(feature);
    }

    public void setFileEditor(FileEditor fileEditor) {
        this.fileEditor = fileEditor;
    }

    public void setDirectoryEditor(DirectoryEditor directoryEditor) {
        this.directoryEditor = directoryEditor;
    }

    public void setCommitHandler(CommitHandler commitHandler) {
        this.commitHandler = commitHandler;
    }

    /** Whether the section's root is a branch the mirror already has. */
    public void setRootMapped(boolean rootMapped) {
        this.rootMapped = rootMapped;
    }

    FileEditor getFileEditor() {
        return fileEditor;
    }

    DirectoryEditor getDirectoryEditor() {
        return directoryEditor;
    }

    CommitHandler getCommitHandler() {
        return commitHandler;
    }
}
