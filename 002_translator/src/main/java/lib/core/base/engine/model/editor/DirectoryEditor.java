/*
 * Passes directory edits from a drive to the translator's target, with each path made relative to
 * the section. A stack records every directory that is added or opened, so that property changes
 * and closes, which carry no path, reach the right directory. A directory outside the section, or
 * one the translator refuses, is marked on the stack, and its later property changes and its close
 * are dropped. Deletes and absent directories go through translateEntry, so the section root
 * itself is never deleted.
 */
package lib.core.base.engine.model.editor;

import java.util.ArrayDeque;
import java.util.Deque;

import lib.core.base.engine.common.CancellationState;
import lib.core.base.engine.common.PathMatcher;
import lib.core.base.engine.model.RemoteLocation;
import lib.core.base.engine.model.RepositorySession;
import lib.core.base.engine.model.users.mapping.CachingUserMapper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Hands on the directory edits under the section. The section's own directory is the target's
 * root: it is not added or opened again, but its properties and its close are handed on.
 */
public class DirectoryEditor {

    private final CommitTranslator translator;
    /** The translated path of each open directory, "\0" for one outside the section. */
    private final Deque<String> open = new ArrayDeque<String>();

    public DirectoryEditor(CommitTranslator translator, RepositorySession session, RemoteLocation location,
            CachingUserMapper userMapper, CancellationState state, PathMatcher matcher, boolean removeHtmlTags,
            boolean appendSvnInfo, boolean amendTracNumbers) {
        this.translator = translator;
    }

    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        String target = enter(path);
        // An empty target is the section root, which CommitHandler opened in openRoot, so it is
        // pushed on the stack but not added or opened again.
        if (target != null && !target.isEmpty()) {
            // A copy source outside the section translates to null, and the directory then goes
            // out as a plain add with revision -1.
            String copySource = copyFromPath == null ? null : translator.translatePath(copyFromPath);
            translator.getTarget().addDir(target, copySource, copySource == null ? -1 : copyFromRevision);
        }
    }

    void openDir(String path, long revision) throws SVNException {
        String target = enter(path);
        if (target != null && !target.isEmpty()) {
            translator.getTarget().openDir(target, revision);
        }
    }

    /**
     * Every add or open pushes exactly one entry, even when nothing is handed on, which keeps the
     * stack in step with the pops in closeDir.
     */
    private String enter(String path) {
        String target = translator.translatePath(path);
        open.push(target == null ? "\0" : target);
        return target;
    }

    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        if (!"\0".equals(open.peek())) {
            translator.getTarget().changeDirProperty(name, value);
        }
    }

    void closeDir() throws SVNException {
        // Popping here relies on the drive closing directories in the reverse of the order it
        // opened them.
        if (!"\0".equals(open.pop())) {
            translator.getTarget().closeDir();
        }
    }

    void deleteEntry(String path, long revision) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().deleteEntry(target, revision);
        }
    }

    void absentDir(String path) throws SVNException {
        String target = translator.translateEntry(path);
        if (target != null) {
            translator.getTarget().absentDir(target);
        }
    }
}
