/*
 * Describes one hook location in a translation repository: its name, a path relative to the
 * repository root, and a path spec that supplies trunk, branches, shelves, tags and config paths.
 * Trunk and relative paths are returned with '/' separators.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

public class HookLocation {

    private final String name;
    private final String relativePath;
    private final RepositoryPathSpec pathSpec;
    final TranslationRepository repository;

    HookLocation(final TranslationRepository repository, final String name, final String relativePath, final RepositoryPathSpec pathSpec) {
        this.repository = repository;
        this.name = name;
        this.relativePath = relativePath;
        this.pathSpec = pathSpec;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty trunk path maps to "/". The host separator becomes '/'.
     */
    public String getTrunkPath() {
        return toUnixPath(pathSpec.getTrunkPath());
    }

    private String toUnixPath(final String path) {
        if (path.length() == 0)
            return "/";

        return path.replace(File.separatorChar, '/');
    }

    /**
     * An empty relative path maps to "."; otherwise the host separator becomes '/'.
     */
    public String getNormalizedPath() {
        return toDirectoryPath(relativePath);
    }

    /**
     * Resolved against the repository's root directory.
     */
    public File getFile() {
        return new File(repository.getRootDir(), relativePath);
    }

    private String toDirectoryPath(final String path) {
        if (path.length() == 0)
            return ".";

        return path.replace(File.separatorChar, '/');
    }

    /**
     * Branches, shelves, tags and config paths come straight from the spec, without separator
     * conversion.
     */
    public String getBranchesPath() {
        return pathSpec.getBranchesPath();
    }

    public String getShelvesPath() {
        return pathSpec.getShelvesPath();
    }

    public String getTagsPath() {
        return pathSpec.getTagsPath();
    }

    public String getConfigPath() {
        return pathSpec.getConfigPath();
    }
}
