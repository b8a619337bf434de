/*
 * Builds a NodeIndex from a Git connection's refs, keeping only refs that the translation layout
 * maps to a target. Each ref passes a chain of filters: its name is not reserved, it fits the
 * branch layout, and its branch path has a target mapping. It must also resolve to an object id
 * whose object is a commit. Survivors are added to a NodeIndexBuilder as mapping and id pairs.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Set;

import app.rebase.BlobId;
import app.rebase.Change;
import app.rebase.GitRef;
import app.svn.remote.BranchLayout;
import com.gitlib.internal.core.repo.GitConnection;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.tmatesoft.translator.logging.ErrorLogger;
import org.tmatesoft.translator.mapping.GitRefMapping;
import org.tmatesoft.translator.mapping.NodeIndex;
import org.tmatesoft.translator.mapping.NodeIndexBuilder;
import org.tmatesoft.translator.mapping.RefResolver;

public class RefCollector implements RefResolver {
    /**
     * Ref names that are skipped when collecting refs.
     */
    public static final Set ignoredRefs = new ReservedRefNames();

    private final TranslationLayout context;

    public RefCollector(TranslationLayout context) {
        this.context = context;
    }

    public NodeIndex collectRefs(GitConnection connection) {
        final ObjectDatabase objectDatabase = connection.getRepository().getObjectDatabase();

        final NodeIndexBuilder builder = new NodeIndexBuilder();
        final BranchLayout refLayout = context.toLayout();
        for (GitRef ref : connection.getRefs()) {
            if (ignoredRefs.contains(ref.getName())) {
                continue;
            }

            // Refs outside the layout yield no Change; for the rest, the Change's branch path for
            // the ref name selects the target mapping.
            final Change binding = refLayout.find(ref);
            if (binding == null) {
                continue;
            }

            final GitRefMapping targetMapping = context.findTargetByPath(binding.getBranchPath(ref.getName()));
            if (targetMapping == null) {
                continue;
            }
            final BlobId targetId = connection.resolve(ref);
            if (targetId == null) {
                continue;
            }

            // The value stays -1 when the object cannot be opened, so an open failure is logged
            // and the ref dropped by the commit check, like any non-commit object.
            int refTypeCode = -1;
            try {
                refTypeCode = objectDatabase.open(targetId.getObjectId()).getType();
            } catch (IOException e) {
                ErrorLogger.getInstance().log(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", ref, targetMapping, targetId);
            }
            if (refTypeCode != Constants.OBJ_COMMIT) {
                // include commit refs only
                continue;
            }

            builder.add(targetMapping, targetId);
        }
        return builder.build();
    }
}
