/*
 * Maps repository paths to paths relative to the section's base path, and shapes commit messages.
 * A path is normalized and kept only if it lies at or below basePath. It is then made relative and
 * offered to the directory filter. A null message is read as empty, then stripped of tags and
 * given the revision line, depending on the flags.
 */
package lib.core.base.engine.model.editor;

import lib.core.base.engine.model.CommitInfo;
import lib.core.base.engine.model.PathUtil;
import lib.core.base.engine.model.RemoteLocation;
import lib.core.base.engine.model.RepositorySession;
import lib.core.base.engine.model.filter.DirectoryFilter;
import lib.core.base.engine.model.users.mapping.CachingUserMapper;

/**
 * Keeps the paths under the section that the filter accepts; the message loses its HTML tags
 * when removeHtmlTags is set and ends with the revision and the section's URL when appendSvnInfo
 * is set.
 */
public class DefaultCommitTranslator implements CommitTranslator {

    private final boolean removeHtmlTags;
    private final boolean appendSvnInfo;
    private DirectoryFilter filter = DirectoryFilter.DEFAULT;
    private TargetEditor target;
    private String basePath = "";

    public DefaultCommitTranslator(RepositorySession session, RemoteLocation location, boolean removeHtmlTags,
            boolean appendSvnInfo, boolean amendTracNumbers, CachingUserMapper userMapper) {
        this.removeHtmlTags = removeHtmlTags;
        this.appendSvnInfo = appendSvnInfo;
    }

    public void setDirectoryFilter(DirectoryFilter filter) {
        this.filter = filter;
    }

    public void setTarget(TargetEditor target, String basePath) {
        this.target = target;
        // The base path is normalized once here, so that translatePath compares paths in the same
        // form.
        this.basePath = PathUtil.normalize(basePath);
    }

    public TargetEditor getTarget() {
        return target;
    }

    public String translatePath(String path) {
        String normalized = PathUtil.normalize(path);
        // Example: with basePath trunk, the path /trunk//src/ normalizes to trunk/src, lies within
        // trunk and relativizes to src, while branches/x gives null.
        if (!PathUtil.isWithin(normalized, basePath, false)) {
            return null;
        }
        String relative = PathUtil.relativize(basePath, normalized);
        return filter.accept(relative) ? relative : null;
    }

    public String translateMessage(CommitInfo commit) {
        String message = commit.getMessage() == null ? "" : commit.getMessage();
        if (removeHtmlTags) {
            // The pattern removes everything from a < to the next >, so "fix <b>bug</b>" becomes
            // "fix bug"; a lone < with no > after it is kept.
            message = message.replaceAll("<[^>]*>", "");
        }
        if (appendSvnInfo) {
            // Trimming first means exactly one blank line comes before the revision line; for
            // example, revision 12 gives "msg\n\nr12 " followed by the URL.
            message = message.trim() + "\n\nr" + commit.getRevision() + " " + commit.getUrl();
        }
        return message;
    }
}
