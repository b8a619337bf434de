/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core.wc;

public final class SVNClientManager {

    private SVNClientManager() {
    }

    public static SVNClientManager newInstance() {
        return new SVNClientManager();
    }

    public SVNDiffClient getDiffClient() {
        return new SVNDiffClient();
    }

    public void dispose() {
    }
}
