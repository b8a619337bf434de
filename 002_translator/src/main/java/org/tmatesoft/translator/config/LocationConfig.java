package org.tmatesoft.translator.config;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.sync.RepositoryLayout2;

import shared.common.lang.core.util.ident.IdentFormatter;

/**
 * One translated location: a Subversion directory, the Git repository that mirrors it and how the
 * two are mapped.
 */
public class LocationConfig {

    private final String name;
    private final File gitDir;
    private final String path;
    private final RepositoryLayout2 layout;
    private final String pathEncoding;
    private final long minRevision;
    private final IdentFormatter identFormatter;
    private final boolean forceSync;
    private final List hookNames;

    public LocationConfig(String name, File gitDir, String path, RepositoryLayout2 layout, String pathEncoding,
                          long minRevision, IdentFormatter identFormatter, boolean forceSync, List hookNames) {
        this.name = name;
        this.gitDir = gitDir;
        this.path = path;
        this.layout = layout;
        this.pathEncoding = pathEncoding;
        this.minRevision = minRevision;
        this.identFormatter = identFormatter;
        this.forceSync = forceSync;
        this.hookNames = hookNames;
    }

    public String getName() {
        return name;
    }

    public File getGitDir() {
        return gitDir;
    }

    /** The Subversion directory, from the repository root. */
    public String getPath() {
        return path;
    }

    public String getRootPath() {
        return path;
    }

    public RepositoryLayout2 getLayout() {
        return layout;
    }

    public String getPathEncoding() {
        return pathEncoding;
    }

    public long getMinRevision() {
        return minRevision;
    }

    public IdentFormatter getIdentFormatter() {
        return identFormatter;
    }

    public boolean isForceSync() {
        return forceSync;
    }

    public List getHookNames() {
        return hookNames;
    }
}
