package org.tmatesoft.translator.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.rebase.SubversionLayout;
import app.svn.remote.PathUtils;

/**
 * Recognises translation roots among the walked directories: a directory that holds a trunk
 * is a root. Directories within a root already found are passed over.
 */
class PathCollector implements SyncListener {

    private final List<RepositoryPathSpec> paths = new ArrayList<RepositoryPathSpec>();

    public void onPath(String path) {
        final String parent = PathUtils.parent(path);
        if (parent == null || !SubversionLayout.isTrunkName(path.substring(path.lastIndexOf('/') + 1))) {
            return;
        }
        for (RepositoryPathSpec spec : paths) {
            if (PathUtils.isAncestor(spec.getPath(), parent, false)) {
                return;
            }
        }
        paths.add(new RepositoryPathSpec(parent).child(path.substring(path.lastIndexOf('/') + 1)));
    }

    public void onFinished() {
    }

    public List<RepositoryPathSpec> getPaths() {
        return Collections.unmodifiableList(paths);
    }
}
