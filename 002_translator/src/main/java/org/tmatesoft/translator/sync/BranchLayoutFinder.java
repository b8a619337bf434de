/*
 * Walks a repository once through SvnTreeWalker and keeps whatever paths the attached
 * PathCollector reports. If it reports none, a one-element list holding the trunk child of an
 * empty path spec is kept instead.
 */
package org.tmatesoft.translator.sync;

import java.util.Collections;
import java.util.List;

import shared.lib.core.base.repo.RepositoryLocation;

public class BranchLayoutFinder {

    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String SHELVES = "shelves";
    private static final String TAGS = "tags";

    private final RepositoryLocation repository;
    private List paths;

    /**
     * The constructor is private, so this is the only way in, and scan always runs before getPaths
     * can be called. If the walk throws, no instance is returned.
     */
    public static BranchLayoutFinder create(RepositoryLocation repository, Releasable releasable) {
        BranchLayoutFinder layout = new BranchLayoutFinder(repository);
        layout.scan(releasable);
        return layout;
    }

    private BranchLayoutFinder(RepositoryLocation repository) {
        this.repository = repository;
    }

    public List getPaths() {
        return paths;
    }

    private void scan(Releasable releasable) {
        PathCollector listener = new PathCollector();
        SvnTreeWalker walker = new SvnTreeWalker(releasable);
        walker.addListener(listener);
        walker.walk(repository);
        paths = orDefaultTrunk(listener);
    }

    private List orDefaultTrunk(PathCollector listener) {
        // An empty result is replaced by an immutable singleton list, while a non-empty result is
        // the collector's own list.
        if (listener.getPaths().size() == 0)
            return Collections.singletonList(new RepositoryPathSpec("").child(TRUNK));
        return listener.getPaths();
    }

}
