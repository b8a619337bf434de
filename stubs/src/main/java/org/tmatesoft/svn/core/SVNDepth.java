/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.core;

public enum SVNDepth {
    INFINITY
}
