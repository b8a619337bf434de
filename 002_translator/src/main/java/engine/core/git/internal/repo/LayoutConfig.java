package engine.core.git.internal.repo;

import app.rebase.RefName;
import engine.core.git.internal.model.RefBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The bindings of one Subversion remote: trunk, branches, tags and shelves. Lookups try them in
 * that order.
 */
public class LayoutConfig {

    private final RefBinding trunk;
    private final RefBinding branches;
    private final RefBinding tags;
    private final Collection<RefBinding> shelves;

    public LayoutConfig(RefBinding trunk, RefBinding branches, RefBinding tags, Collection<RefBinding> shelves) {
        this.trunk = trunk;
        this.branches = branches;
        this.tags = tags;
        this.shelves = shelves;
    }

    public RefBinding getTrunk() {
        return trunk;
    }

    public RefBinding getBranches() {
        return branches;
    }

    public RefBinding getTags() {
        return tags;
    }

    public Collection<RefBinding> getShelves() {
        return shelves;
    }

    public RefBinding findByRef(RefName ref) {
        for (RefBinding binding : getBindings()) {
            RefBinding match = binding.matchRef(ref);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    public RefBinding findByPath(String path) {
        for (RefBinding binding : getBindings()) {
            RefBinding match = binding.matchPath(path);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    private List<RefBinding> getBindings() {
        List<RefBinding> bindings = new ArrayList<RefBinding>();
        for (RefBinding binding : new RefBinding[] {trunk, branches, tags}) {
            if (binding != null) {
                bindings.add(binding);
            }
        }
        if (shelves != null) {
            bindings.addAll(shelves);
        }
        return bindings;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LayoutConfig && getBindings().equals(((LayoutConfig) o).getBindings());
    }

    @Override
    public int hashCode() {
        return getBindings().hashCode();
    }
}
