package lib.core.base.engine.model;

import app.rebase.RemoteUrl;
import app.svn.remote.RemoteConfig;

import lib.core.base.engine.common.ConfigEntry;

/**
 * A remote section of the mirror's configuration: the engine's svn-remote.
 */
public class RemoteSection {

    final RemoteConfig config;

    RemoteSection(RemoteConfig config) {
        this.config = config;
    }

    public SectionProperties getProperties() {
        return new SectionProperties(config.getRefSpecs());
    }

    public RemoteUrl getUrl() {
        return config.getUrl();
    }

    /** The ref the section's URL itself maps to, or null when its branches lie below it. */
    public String getBranchName() {
        for (ConfigEntry entry : getProperties().getEntries()) {
            if (entry.getSvnPath().isEmpty()) {
                return entry.getTarget();
            }
        }
        return null;
    }
}
