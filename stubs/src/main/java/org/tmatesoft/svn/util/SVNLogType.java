/*
 * Stand-in for the maker's Subversion library: only the members this project calls.
 */
package org.tmatesoft.svn.util;

/** The area an error is reported under. */
public enum SVNLogType {
    CLIENT, FSFS
}
