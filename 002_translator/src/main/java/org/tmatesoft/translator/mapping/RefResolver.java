package org.tmatesoft.translator.mapping;

import com.gitlib.internal.core.repo.GitConnection;

/**
 * Collects the commits that the mapped refs of a repository point at.
 */
public interface RefResolver {

    NodeIndex collectRefs(GitConnection connection);
}
