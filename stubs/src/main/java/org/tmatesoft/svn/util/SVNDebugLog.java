/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.util;

import java.util.logging.Logger;

public final class SVNDebugLog {

    private SVNDebugLog() {
    }

    public static Logger getDefaultLog() {
        return Logger.getLogger("org.tmatesoft.svn");
    }
}
