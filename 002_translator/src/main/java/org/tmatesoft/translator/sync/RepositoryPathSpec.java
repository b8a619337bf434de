package org.tmatesoft.translator.sync;

import app.svn.remote.PathUtils;

/**
 * A translation root in a Subversion repository: its path, with the trunk, branches, shelves and
 * tags directories beside each other in it. Paths are relative to the repository root, "" being
 * the root itself.
 */
class RepositoryPathSpec {

    private static final String BRANCHES = "branches";
    private static final String SHELVES = "shelves";
    private static final String TAGS = "tags";

    private final String path;
    private final String trunk;

    RepositoryPathSpec(String path) {
        this(path, null);
    }

    private RepositoryPathSpec(String path, String trunk) {
        this.path = path;
        this.trunk = trunk;
    }

    /**
     * The same root with its trunk in the named directory.
     */
    RepositoryPathSpec child(String trunkName) {
        return new RepositoryPathSpec(path, trunkName);
    }

    public String getPath() {
        return path;
    }

    public String getConfigPath() {
        return path;
    }

    public String getTrunkPath() {
        return trunk == null ? path : PathUtils.join(path, trunk);
    }

    public String getBranchesPath() {
        return PathUtils.join(path, BRANCHES);
    }

    public String getShelvesPath() {
        return PathUtils.join(path, SHELVES);
    }

    public String getTagsPath() {
        return PathUtils.join(path, TAGS);
    }
}
