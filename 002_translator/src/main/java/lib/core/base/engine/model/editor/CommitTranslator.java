package lib.core.base.engine.model.editor;

import lib.core.base.engine.model.CommitInfo;
import lib.core.base.engine.model.filter.DirectoryFilter;

/**
 * Translates a revision of a remote section: its paths, its message and where the edits go.
 */
public interface CommitTranslator {

    void setDirectoryFilter(DirectoryFilter filter);

    /** The editor the edits go to, and the section's path in the repository. */
    void setTarget(TargetEditor target, String basePath);

    TargetEditor getTarget();

    /** The path relative to the section ("" for the section itself), or null when it is not kept. */
    String translatePath(String path);

    /** The path of an entry below the section, or null for the section itself and for a path not kept. */
    default String translateEntry(String path) {
        String target = translatePath(path);
        return target == null || target.isEmpty() ? null : target;
    }

    String translateMessage(CommitInfo commit);
}
