/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public final class SVNProperty {

    public static final byte[] EOL_LF_BYTES = {'\n'};
    public static final byte[] EOL_CRLF_BYTES = {'\r', '\n'};

    private SVNProperty() {
    }
}
