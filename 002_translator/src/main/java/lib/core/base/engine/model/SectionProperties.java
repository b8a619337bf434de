/*
 * Lists a remote section's branch bindings by wrapping each branch of the engine's layout in a
 * ConfigEntry; each call builds a new list.
 */
package lib.core.base.engine.model;

import app.rebase.Change;
import app.svn.remote.BranchLayout;

import java.util.ArrayList;
import java.util.List;

import lib.core.base.engine.common.ConfigEntry;

/**
 * The branch bindings of a remote section.
 */
public class SectionProperties {

    private final BranchLayout layout;

    SectionProperties(BranchLayout layout) {
        this.layout = layout;
    }

    public List<ConfigEntry> getEntries() {
        List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
        // The layout's branches are iterated as Object and cast, so an element that is not a
        // Change throws ClassCastException.
        for (Object binding : layout.getAllBranches()) {
            entries.add(new ConfigEntry((Change) binding));
        }
        return entries;
    }
}
