package lib.core.base.engine.common;

import app.rebase.Change;

/**
 * One branch binding of a remote section: its Subversion path ("" when the section's URL
 * is itself the branch) and the Git ref it maps to.
 */
public class ConfigEntry {

    private final Change binding;

    public ConfigEntry(Change binding) {
        this.binding = binding;
    }

    public String getSvnPath() {
        return binding.getPath();
    }

    /** The binding of the branch directory branchPath, or null when it is none of this one's branches. */
    public ConfigEntry getBranchEntry(String branchPath) {
        String ref = binding.getBranchRef(branchPath);
        return ref == null ? null : new ConfigEntry(new Change(branchPath + ":" + ref));
    }

    /** The name of the Git ref. */
    public String getTarget() {
        return binding.getBranch().getName();
    }
}
